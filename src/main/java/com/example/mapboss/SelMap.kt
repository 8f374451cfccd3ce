/*
 * Shows the active maps stored by MapDBHelper as a table of rows that are selected by tapping, and
 * runs a countdown timer for each row, kept in step with MapManager. loadData rebuilds every row
 * from the local database. Each row's cells get ids derived from one item id, so the selection,
 * timer and popup code can find them again by arithmetic. Buttons and popups change maps through
 * MapManager, busy-wait on its status flag, and then run f_removeTimerMapAll, loadData and
 * f_VInitAddtimer in that order to cancel, redraw and restart the timers. While the fragment is
 * resumed, a main-looper Runnable repeats the server download every 20 seconds.
 */
package com.example.mapboss

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.example.mapboss.map.MapManager
import com.example.mapboss.mpopwindow.AgreementShow
import com.example.mapboss.mpopwindow.Pay
import com.example.mapboss.mpopwindow.UserRegMode
import com.example.mapboss.userauth.UserManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Keeps two parallel selection lists and two parallel timer lists whose entries must stay
 * index-aligned. act_x may be null; my_actx then falls back to the attached activity.
 */
class SelMap(private val act_x: Activity? = null) : Fragment() {
    /**
     * The remaining-time popup now shown. When its submit button is pressed, onClickListener reads
     * its text field and cell_id.
     */
    var CEditRmin: EditRmin? = null
    /**
     * The add-map popup now shown; showEditPopWin replaces it with a new one on each call.
     */
    var createUserPopWin: AddMap? = null
    var mTableLayout: TableLayout? = null
    var m_Pay: Pay? = null
    var m_Privacy: AgreementShow? = null
    var m_UsrRegModel: UserRegMode? = null
    lateinit var m_v: Vibrator
    lateinit var mapDBHelper: MapDBHelper
    /**
     * Main-looper handler that runs and reposts downloadMapsUI; it is set in onCreateView, before
     * onResume first posts to it.
     */
    lateinit var mainHandler: Handler
    /**
     * Map ids of the selected rows, in selection order, parsed from each row's hidden checkbox
     * text. f_schgcheck appends to it and f_unCheck removes by value.
     */
    var m_TAMap: MutableList<Int> = mutableListOf()
    /**
     * Checkbox ids, that is item ids, of the same selected rows, kept in step with m_TAMap. The
     * start-timer loop reads both lists at index 0.
     */
    var m_TAMapInfo: MutableList<Int> = mutableListOf()
    /**
     * Item ids of rows that have a timer. Entry k belongs with m_TimerMapInfo[k], so the two lists
     * are only changed together.
     */
    var m_TimerMap: MutableList<Int> = mutableListOf()
    /**
     * MyTimer objects matching m_TimerMap by index; each one is f_cancel'd before it is dropped
     * from the list.
     */
    var m_TimerMapInfo: MutableList<MyTimer> = mutableListOf()
    // A fragment the system recreates has no argument: it then uses the activity it is attached to.
    val my_actx: Activity get() = act_x ?: requireActivity()

    /**
     * Reruns the automatic download and redraw, then reposts itself 20000 ms later. It keeps
     * repeating on the main looper until removeCallbacks in onPause or onDestroyView stops it.
     */
    private val downloadMapsUI: Runnable = object : Runnable {
        override fun run() {
            // view!! is the fragment's root view. The Runnable is only posted from onResume, which
            // comes after onCreateView has created that view.
            f_downloadmap(view!!)
            mainHandler.postDelayed(this, 20000)
        }
    }

    /**
     * Does nothing unless f_authorSyn allows automatic sync. Otherwise it starts
     * MapManager.downloadMaps and spins on m_MapDownloading until the flag reaches 2 or more. It
     * then cancels all timers, redraws the table and restarts the timers from the stored refresh
     * times.
     */
    private fun f_downloadmap(view: View) {
        if(!f_authorSyn()) return
        var tmp_state: Int = 0
        MapManager.downloadMaps()
        // The loop runs on the calling main thread, which does not return to its looper until
        // MapManager sets the flag to 2 or more.
        while(tmp_state < 2)
            tmp_state = MapManager.m_MapDownloading
        println("starting to update UI................................................")
        f_removeTimerMapAll()
        loadData(view)
        f_VInitAddtimer()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.activity_selectedmap,
            container, false
        )
        // Both lateinit fields are set here, before any button, popup or the Runnable can use
        // them.
        mapDBHelper = MapDBHelper(view.context, null, null, MapDBHelper.DATABASE_VERSION)
        mainHandler = Handler(Looper.getMainLooper())

        mTableLayout = view.findViewById(R.id.tableMaps)
        // Lets the columns stretch to fill the table width beyond the pixel widths that loadData
        // sets on each cell.
        mTableLayout!!.setStretchAllColumns(true)
        // The same Vibrator is handed to every MyTimer this fragment creates.
        m_v = my_actx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        view.findViewById<TableLayout>(R.id.tableMaps).setPadding(0, 0, 0, 0)
        view.findViewById<LinearLayout>(R.id.sll_table).setPadding(0, 100, 0, 10)

        view.findViewById<Button>(R.id.btn_saddmap).setOnClickListener {
            showEditPopWin(my_actx, view)
        }
        view.findViewById<Button>(R.id.btn_sshow_all).setOnClickListener {
            // The manual sync button needs user_type 2 or more and an unexpired end time. It
            // ignores the str_sys_mode setting that blocks automatic sync.
            if(!f_authorSynManual()) return@setOnClickListener
            var tmp_state: Int = 0
            // Waits on m_MMRunning, not on m_MapDownloading, which the automatic download waits
            // on.
            MapManager.downloadMapsMM()
            while(tmp_state < 2)
                tmp_state = MapManager.m_MMRunning
            f_removeTimerMapAll()
            loadData(view)
            f_VInitAddtimer()
        }
        view.findViewById<Button>(R.id.btn_sdelete).setOnClickListener {
            // Refreshes UserManager.m_user before checking for id -255, which every check in this
            // fragment treats as not logged in.
            UserManager.init_userInfo()
            if(UserManager.m_user.user_id == -255){
                f_showalert("请先登录/注册。", "用户权限检查")
                return@setOnClickListener
            }
            var str_x: String = "警告：删除所选地图！！！"
            // The removal itself runs in f_delConfirm's positive-button handler, once the user
            // confirms.
            if (m_TAMap.size > 0) {
                if (f_delConfirm(str_x, view)) {
                    println("...delete selected maps")
                }
            } else {
                str_x = "没有选中的地图！"
                f_showalert(str_x)
            }

        }
        view.findViewById<Button>(R.id.btn_sactmap).setOnClickListener {
            // Sends each selected map id to MapManager.blockMap one at a time. It then clears the
            // selection and redraws, so the table shows whatever the database holds after the
            // calls.
            if (m_TAMap.size > 0) {
                var m_index: Int = 0
                var m_state: Int = 0
                for(xi in 0..(m_TAMap.size-1)) {
                    val m_localMapID = m_TAMap[xi]
                    MapManager.blockMap(m_localMapID)
                    m_index++
                    // each map's request ends before the next one starts: they share the flag
                    m_state = 0
                    while(m_state < 2) m_state = MapManager.m_MMRunning
                }
                // After the for loop, m_index equals the list size, so this loop only re-reads
                // m_MMRunning until it is 2 or more.
                while(m_index < m_TAMap.size || m_state < 2){
                    m_state = MapManager.m_MMRunning
                }
                m_TAMap.clear()
                m_TAMapInfo.clear()
                f_removeTimerMapAll()
                loadData(view)
                // Counts the rows that loadData queued for timers, read before f_VInitAddtimer
                // builds them.
                val count: Int = m_TimerMap.size
                f_VInitAddtimer()
                println("map count: ($count)")
            } else {
                var str_x: String = "没有选中的地图！"
                var str_t: String = "剔除出活跃地图"
                f_showalert(str_x, str_t)
            }
        }
        view.findViewById<Button>(R.id.btn_sstarttimer).setOnClickListener {
            // Starting timers needs a login and an unexpired end time, whatever the sources of the
            // rows.
            if(!f_authorityStart()) return@setOnClickListener
            if (m_TAMap.size > 0) {
                var t_size = m_TAMap.size
                // Each pass handles index 0, and f_unCheck then removes that row from both
                // selection lists, so the next pass sees the next selected row. t_size is fixed
                // first because the lists shrink. Example: with item ids 1003 and 1001 selected,
                // pass one starts 1003, pass two starts 1001, and both lists end empty.
                for (m_index in (0..t_size - 1)) {
                    val m_map_id = m_TAMap.get(0).toString()
                    val map_item_id = m_TAMapInfo.get(0).toString()
                    // Item id plus 3000 is the interval cell, so each timer starts with the row's
                    // interval as its remaining minutes. That text always comes from row.inter, so
                    // toInt in f_addTimerMap succeeds.
                    val m_tv: TextView = mTableLayout!!.findViewById(map_item_id.toInt() + 3000)
                    var m_inter: String = m_tv.text.toString()
                    f_addTimerMap(map_item_id.toInt(), m_inter)
                    f_unCheck(map_item_id.toInt(), view)
                }
                m_TAMap.clear()
                m_TAMapInfo.clear()
                // f_addTimerMap has already written each new refresh time to the database, so the
                // timers can be dropped and rebuilt from the redrawn table.
                f_removeTimerMapAll()
                loadData(view)
                f_VInitAddtimer()
            } else {
                var str_x: String = "没有选中的地图！"
                var str_t: String = "开始计时地图"
                f_showalert(str_x, str_t)
            }
        }
        // First draw. Rows that have a refresh time and permission for their source are queued in
        // m_TimerMap, and f_VInitAddtimer then starts their timers.
        loadData(view)
        f_VInitAddtimer()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the periodic download and cancels every timer, because the timers hold TextViews
        // of the table being destroyed.
        mainHandler.removeCallbacks(downloadMapsUI)
        f_removeTimerMapAll()
        println("execute 5...............")
    }

    override fun onPause() {
        super.onPause()
        // onResume posts the Runnable again at once, so every resume triggers an immediate
        // download.
        mainHandler.removeCallbacks(downloadMapsUI)
    }

    override fun onResume() {
        super.onResume()
        mainHandler.post(downloadMapsUI)
    }

    @SuppressLint("WrongViewCast", "ResourceAsColor")
    private fun loadData(view: View) {
        val leftRowMargin = 0
        val topRowMargin = 0
        val rightRowMargin = 0
        val bottomRowMargin = 0
        // Sizes are given in raw pixels (COMPLEX_UNIT_PX), so screen density and font settings do
        // not scale them.
        val textSize: Float = 48F
        val smallTextSize: Float = 36F
        // The table's root view. Its context creates the cells, and f_click searches it for the
        // checkbox.
        val m_context: View = mTableLayout!!.rootView
        // Only active maps are listed; this string is the where-clause text that readMapswhere
        // receives.
        val str_con: String =
            "bl_active=1 order by ${MapDBContract.MapEntries.COLUMN_RFTIME},${MapDBContract.MapEntries.COLUMN_INTER}"
        val data: ArrayList<AllMapModel> = mapDBHelper.readMapswhere(str_con)
        val rows = data.size
        mTableLayout?.removeAllViews()
        // the new rows start unselected, and so does the selection
        m_TAMap.clear()
        m_TAMapInfo.clear()
        println("...计时服务数(" + rows + ")")
        // Full display width in pixels, taken from the system resources. Each cell width is a
        // fraction of it; a 1080 px width gives 270 px for the map and boss cells and 108 px for
        // the interval cell.
        val m_sd =
            Resources.getSystem().displayMetrics.widthPixels
        var tv: CheckBox
        var tv5: TextView
        var tv7: TextView
        var textSpacer: TextView
        var trSep: TableRow
        var trParamsSep: TableLayout.LayoutParams
        var tvSep: TextView
        var tvSepLay: TableRow.LayoutParams
        for (i in -1..rows - 1) {
            // row i == -1 is the header row
            var row = AllMapModel(
                (i + 1).toString(),
                "map_$i",
                "boss_" + (i + 1),
                1,
                0,
                "20220620 22:30:00",
                1,
                "本地"
            )
            // The header pass keeps the placeholder model above, which is used only for its ids.
            // Data passes use the database row.
            if (i > -1) {
                row = data[i]
            } else {
                textSpacer = TextView(m_context.context)
                textSpacer.text = ""
            }
            // Hidden, zero-width checkbox whose id is the row's item id, i+1001. Its text holds
            // the map id, and f_click toggles its checked state.
            tv = CheckBox(m_context.context)
            tv.id = i + 1001
            if (i > -1) tv.text = row.map_id
            tv.visibility = View.GONE
            tv.width = 0
            val tv2 = TextView(m_context.context)
            tv2.id = i + 2001
            if (i == -1) {
                tv2.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv2.setPadding(5, 5, 0, 5)
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            } else {
                tv2.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv2.setPadding(5, 5, 0, 5)
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            // Only the last setPadding call on a view takes effect, so every cell ends with
            // padding 5, 15, 0, 15 whatever the branch above set.
            tv2.setPadding(5, 0, 0, 5)
            tv2.gravity = Gravity.LEFT
            tv2.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv2.text = "地图"
                tv2.setBackgroundColor(Color.parseColor("#f7f7f7"))
            } else {
                tv2.setBackgroundColor(Color.parseColor("#ffffff")) // row color
                tv2.setTextColor(Color.parseColor("#000000"))
                tv2.text = row.map_name
                tv2.setOnClickListener {
                    // tv2.id is i+2001, so subtracting 1000 gives the item id i+1001. Each of the
                    // other cells subtracts its own offset to reach the same id.
                    val m_id = tv2.id - 1000
                    f_click(m_id, m_context)
                }
            }
            tv2.width = (m_sd * 0.25).toInt()

            val tv3 = TextView(m_context.context)
            tv3.id = i + 3001
            if (i == -1) {
                tv3.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv3.setPadding(5, 5, 0, 5)
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            } else {
                tv3.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv3.setPadding(5, 0, 0, 5)
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            tv3.gravity = Gravity.LEFT
            tv3.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv3.text = "BOSS"
                tv3.setBackgroundColor(Color.parseColor("#f0f0f0"))
            } else {
                tv3.setBackgroundColor(Color.parseColor("#f8f8f8"))
                tv3.setTextColor(Color.parseColor("#000000"))
                tv3.text = row.boss_name
                tv3.setOnClickListener {
                    val m_id = tv3.id - 2000
                    f_click(m_id, m_context)
                }
            }

            tv3.width = (m_sd * 0.25).toInt()

            val tv4 = TextView(m_context.context)
            tv4.id = i + 4001
            if (i == -1) {
                tv4.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
                tv4.setPadding(5, 15, 0, 15)
            } else {
                tv4.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv4.setPadding(5, 5, 0, 5)
                tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            tv4.gravity = Gravity.LEFT
            tv4.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv4.text = "间隔(分钟)"
                tv4.setBackgroundColor(Color.parseColor("#f7f7f7"))
            } else {
                tv4.setBackgroundColor(Color.parseColor("#ffffff"))  // row color
                tv4.setTextColor(Color.parseColor("#000000"))
                tv4.text = row.inter.toString()
                tv4.setOnClickListener {
                    val m_id = tv4.id - 3000
                    f_click(m_id, m_context)
                }
            }
            tv4.width = (m_sd * 0.1).toInt()

            tv5 = TextView(m_context.context)
            tv5.id = i + 5001
            if (i == -1) {
                tv5.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv5.setPadding(5, 5, 0, 5)
                tv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            } else {
                tv5.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv5.setPadding(5, 0, 0, 5)
                tv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            tv5.gravity = Gravity.LEFT
            tv5.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv5.text = "剩余时间"
                tv5.setBackgroundColor(Color.parseColor("#f0f0f0"))
            } else {
                tv5.setBackgroundColor(Color.parseColor("#f8f8f8"))
                tv5.setTextColor(Color.parseColor("#000000"))
                tv5.text = ""
                // The remaining-time cell opens the edit popup with its own id (item id plus 4000)
                // and the row's source. The closure captures the row of its own pass, because row
                // is declared inside the loop.
                tv5.setOnClickListener { v ->
                    try {
                        showEditRmin(my_actx, m_context, v.id, row.source)
                    }catch(e: Exception){
                        println("View (" + v.id + ")")
                    }
                    // The toast appears whether or not the popup opened.
                    Toast.makeText(context, "view: (" + v.id + ")", Toast.LENGTH_SHORT).show()
                }
            }
            tv5.width = (m_sd * 0.15).toInt()
            val tv6 = TextView(m_context.context)
            tv6.id = i + 6001
            if (i == -1) {
                tv6.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv6.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            } else {
                tv6.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv6.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            tv6.setPadding(5, 0, 0, 5)
            tv6.gravity = Gravity.LEFT
            tv6.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv6.text = "刷新时间"
                tv6.setBackgroundColor(Color.parseColor("#f7f7f7"))
            } else {
                tv6.setBackgroundColor(Color.parseColor("#ffffff"))
                tv6.setTextColor(Color.parseColor("#000000"))
                // Starts with the stored refresh time; for rows queued below, f_VInitAddtimer
                // later replaces this text.
                tv6.text = row.frtime
                // A row with a refresh time and permission for its source is queued by item id
                // (tv6.id minus 5000), without duplicates. Otherwise the cell shows characters 11
                // to 15, the HH:mm part of a yyyy-MM-dd HH:mm:ss value, which needs at least 16
                // characters.
                if (row.frtime != "" && row.frtime != null) {
                    // For a source other than 本地, f_authority reloads user info and can show the
                    // login alert once for each such row.
                    if (f_authority(row.source, UserManager.m_user.user_id.toString())) {
                        val m_size = m_TimerMap.size
                        val m_id = tv6.id - 5000
                        if (m_size == 0) m_TimerMap.add(m_id)
                        else {
                            if (m_TimerMap.indexOf(m_id) == -1) m_TimerMap.add(m_id)
                        }
                    } else {
                        val s = row.frtime.substring(11, 16)
                        tv6.text = s
                    }
                }


                tv6.setOnClickListener {
                    val m_id = tv6.id - 5000
                    f_click(m_id, m_context)
                }
            }

            tv6.width = (m_sd * 0.15).toInt()
            tv7 = TextView(m_context.context)
            tv7.id = i + 7001
            if (i == -1) {
                tv7.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv7.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            } else {
                tv7.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv7.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                tv7.setPadding(5, 15, 0, 15)
            }
            tv7.gravity = Gravity.LEFT
            tv7.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv7.text = "来源"
                tv7.setBackgroundColor(Color.parseColor("#f0f0f0"))
            } else {
                tv7.setBackgroundColor(Color.parseColor("#f8f8f8"))
                tv7.setTextColor(Color.parseColor("#000000"))
                tv7.text = row.source
            }
            // The source cell stays in the row but is hidden and has zero width.
            tv7.width = (0)
            tv7.visibility = View.GONE
            val tv8 = TextView(m_context.context)
            tv8.id = i + 8001
            if (i == -1) {
                tv8.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv8.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            } else {
                tv8.layoutParams = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
                )
                tv8.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                tv8.setPadding(5, 15, 0, 15)
            }
            tv8.gravity = Gravity.LEFT
            tv8.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv8.text = ""
                tv8.setBackgroundColor(Color.parseColor("#f0f0f0"))
            } else {
                tv8.setBackgroundColor(Color.parseColor("#f8f8f8"))
                tv8.setTextColor(Color.parseColor("#000000"))
                var str: String
                // Owner mark: 本 for local maps, 主 in green when
                // MapManager.checkMapOwner(row.source) returns true, and 客 in blue otherwise.
                if (row.source == "本地") str = "本"
                else {
                    if (MapManager.checkMapOwner(row.source)) {
                        str = "主"
                        tv8.setTextColor(Color.parseColor("#17E61F"))
                    }
                    else {
                        str = "客"
                        tv8.setTextColor(Color.parseColor("#1A35E8"))
                    }
                }
                tv8.text = str
                tv8.setOnClickListener {
                    val m_id = tv8.id - 7000
                    f_click(m_id, m_context)
                }
            }
            tv8.width = (m_sd * 0.15).toInt()
            val tr = TableRow(m_context.context)
            // Row ids are i+1, so the header row gets 0. They stay below the cell ids, which start
            // at 1000.
            tr.id = i + 1
            val trParams = TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT
            )
            trParams.setMargins(
                leftRowMargin,
                topRowMargin,
                rightRowMargin,
                bottomRowMargin
            )

            tr.setPadding(0, 0, 0, 0)
            tr.layoutParams = trParams
            tr.addView(tv)
            tr.addView(tv2)
            tr.addView(tv3)
            tr.addView(tv4)
            tr.addView(tv5)
            tr.addView(tv6)
            tr.addView(tv7)
            tr.addView(tv8)
            if (i > -1) {
                tr.setOnClickListener { v ->
                    val clickedRoom = (v as TableRow).id
                }
            }

            mTableLayout?.addView(tr, trParams)
            // A one-pixel grey line row follows each data row; the header gets none.
            if (i > -1) {
                trSep = TableRow(m_context.context)
                trParamsSep = TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT
                )
                trParamsSep.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)
                trSep.layoutParams = trParamsSep
                tvSep = TextView(m_context.context)
                tvSepLay = TableRow.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT
                )
                tvSepLay.span = 3
                tvSep.layoutParams = tvSepLay
                tvSep.setBackgroundColor(Color.parseColor("#d9d9d9"))
                tvSep.height = (1)
                trSep.addView(tvSep)
                mTableLayout?.addView(trSep, trParamsSep)
            }
        }
    }

//click event for pop windows: add map / edit remaining time
    private val onClickListener: View.OnClickListener = View.OnClickListener { v ->
        when (v?.id) {
            //for add map pop menu
            R.id.btn_submit -> {                            // add map
                // With no add-map popup, the dismiss call does nothing; otherwise the form is read
                // and validated.
                if(createUserPopWin == null){
                    createUserPopWin?.dismiss()
                }
                else {
                    val map_name = createUserPopWin?.edt_map_name?.text.toString().trim()
                    val boss_name = createUserPopWin?.edt_boss_name?.text.toString().trim()
                    val inter: String = createUserPopWin?.edt_inter?.text.toString().trim()
                    val bl_active = 1
                    val frtime = ""
                    val vn = 1
                    // Source is the popup's selected spinner text. Rows with source 本地 pass
                    // f_authority without any login.
                    val source = createUserPopWin?.str_spn_selected.toString()
                    var map_id: Int
                    // A new local id is one above the largest id in the database. The 服务器 branch
                    // below gets the same value through getLocalMapID.
                    map_id = mapDBHelper.getMaxMapID() + 1
                    val rs_vldColumn = f_CheckColumnInput(
                        map_name,
                        boss_name,
                        inter
                    )                    // succeed 1, fail < 1
                    // Only code 1 goes on. Code -3 (interval not an integer) also clears the
                    // interval field, while -1 and -2 only show the alert from f_CheckColumnInput,
                    // and the popup stays open in every failure case.
                    if (rs_vldColumn.int_result == 1) {
                        // 用户是否登录
                        if(!f_authority(source, UserManager.m_user.user_id.toString())) {
                            // f_authority already shows the login alert for id -255, so this adds
                            // the upgrade hint only for logged-in users.
                            if (UserManager.m_user.user_id != -255)
                                f_showalert(
                                    "请至菜单：用户中心，升级用户权限。",
                                    "用户权限检查"
                                )
                            return@OnClickListener
                        }
                        if(source == "服务器") map_id = getLocalMapID()
                        // inter.toInt cannot throw here, because validation returned 1 only after
                        // the same parse succeeded. frtime is empty, so loadData queues no timer
                        // for the new map.
                        val tmp_mapmodel = AllMapModel(map_id.toString(), map_name, boss_name, inter.toInt(), bl_active, frtime, vn, source)
                        var int_state:Int = 0
                        MapManager.addMap(tmp_mapmodel)
                        while(int_state < 2)
                            int_state = MapManager.m_MMRunning
                        createUserPopWin?.dismiss()
                        m_TAMap.clear()
                        m_TAMapInfo.clear()
                        f_removeTimerMapAll()
                        // v is the popup's button. loadData does not use it and draws into
                        // mTableLayout instead.
                        loadData(v!!)
                        f_VInitAddtimer()
                    } else if (rs_vldColumn.int_result == -3) {
                        createUserPopWin?.edt_inter?.setText("")
                    }
                }
            }

            R.id.btn_goback -> {
                createUserPopWin?.dismiss()                // 点击返回
            }

            //for 修改计时剩余时间
            R.id.pwer_btn_submit -> {
                if(CEditRmin == null){
                    CEditRmin?.dismiss()
                }
                else {
                    val rmin = CEditRmin?.pwer_edt_rmin?.text.toString().trim()
                    val rs_vldColumn = f_CheckPWERColumnInput(
                        rmin
                    )                    // succeed, fail < 1
                    // cell_id is the remaining-time cell id given to showEditRmin, so minus 4000
                    // is the item id; data row 2 has cell 5003 and item id 1003. f_addTimerMap
                    // then replaces any timer on that row with one of rmin minutes.
                    if (rs_vldColumn.int_result == 1) {
                        var cell_id: Int? = null

                        if (CEditRmin != null)
                            cell_id = CEditRmin!!.cell_id
                        CEditRmin?.dismiss()
                        f_addTimerMap(cell_id?.minus(4000)!!, rmin)
                        m_TAMap.clear()
                        m_TAMapInfo.clear()
                        f_removeTimerMapAll()
                        loadData(v)
                        f_VInitAddtimer()
                    } else {
                        // A non-integer value clears the field and leaves the popup open for
                        // another try.
                        CEditRmin?.pwer_edt_rmin?.setText("")
                    }
                }
            }
            R.id.pwer_btn_goback -> {
                CEditRmin?.dismiss()                // 点击返回
            }

        }
    }



    /**
     * Creates a new AddMap on each call and centres it over the act_selmap view; its buttons are
     * routed to onClickListener.
     */
    fun showEditPopWin(act_x: Activity, view: View) {
        createUserPopWin = AddMap(act_x, onClickListener)
        createUserPopWin!!.showAtLocation(
            view.findViewById<View>(R.id.act_selmap),
            Gravity.CENTER,
            10,
            10
        )
    }

    fun showEditRmin(
        act_x: Activity,
        view: View,
        itemid: Int,
        source: String
    ) {
        // Every row needs a login, and f_authorityEdit then applies the rules for the row's
        // source. itemid is passed on so the submit handler knows which row's timer to restart.
        if(UserManager.m_user.user_id == -255){
            f_showalert("请先登录/注册。", "用户权限检查")
            return
        }
        if(!f_authorityEdit(source)){
            f_showalert("请至用户中心，升级或续费。", "用户权限检查")
            return
        }
        CEditRmin = EditRmin(act_x, onClickListener, itemid)
        CEditRmin!!.showAtLocation(
            act_x.findViewById<View>(R.id.act_selmap),
            Gravity.CENTER,
            10,
            10
        )
    }

    /**
     * Checks the fields in order and, at the first failure, shows its alert and returns -1 (empty
     * map name), -2 (empty boss name) or -3 (interval not an Int). It returns 1 when all pass.
     * Example: "A", "B", "1.5" fails at toInt and returns -3.
     */
    fun f_CheckColumnInput(
        str_map: String,
        str_boss: String,
        str_inter: String
    ): ReturnModel {
        if (str_map == "") {
            var msg: String = "地图名不能为空"
            f_showalert(msg)
            return ReturnModel(-1, msg)

        }
        if (str_boss == "") {
            var msg: String = "BOSS名不能为空"
            f_showalert(msg)
            return ReturnModel(-2, msg)
        }
        try {
            var x: Int = str_inter.toInt()
            return ReturnModel(1, "succucced!")
        } catch (e: Exception) {
            var msg: String = "间隔必须为整数分钟"
            f_showalert(msg)
            return ReturnModel(-3, msg)
        }
    }

    /**
     * The same integer check for the remaining-minutes field, returning 1 or -3.
     */
    fun f_CheckPWERColumnInput(
        str_rmin: String
    ): ReturnModel {
        try {
            var x: Int = str_rmin.toInt()
            return ReturnModel(1, "succucced!")
        } catch (e: Exception) {
            var msg: String = "剩余时间必须为整数分钟"
            f_showalert(msg)
            return ReturnModel(-3, msg)
        }
    }

    /**
     * Automatic sync needs user_type 2 or more, a str_sys_mode preference other than "1" (missing
     * counts as "0"), and an unexpired end time. It shows no alerts, so the repeating Runnable
     * stays silent.
     */
    private fun f_authorSyn(): Boolean{
        if(UserManager.m_user.user_type < 2) return false
        // SetSys: "1" is manual sync, by the 同 button only.
        val sp = my_actx.getSharedPreferences(getString(R.string.sp_name), Context.MODE_PRIVATE)
        if(sp.getString("str_sys_mode", "0") == "1") return false
        return f_checkEndTime()
    }

    /**
     * Like f_authorSyn but without the preference check, and with an alert for a low user type; an
     * expired end time returns false without an alert.
     */
    private fun f_authorSynManual(): Boolean{
        if(UserManager.m_user.user_type < 2) {
            f_showalert("请先至用户中心升级成为VIP用户。", "用户权限检查")
            return false
        }
        return f_checkEndTime()
    }

    private fun f_authorityStart(): Boolean{
        if(UserManager.m_user.user_id == -255){
            f_showalert("请先至用户中心登录/注册", "用户权限检查。")
            return false
        }
        if(!f_checkEndTime()){
            f_showalert("请至用户中心续费.", "用户权限检查。")
            return false
        }
        return true
    }

    /**
     * Local rows need only a login and an unexpired end time, while other sources also need
     * user_type 2 or more. Shows no alerts; showEditRmin shows them.
     */
    fun f_authorityEdit(source: String): Boolean{
        if(UserManager.m_user.user_id == -255){
            return false
        }
        if(source == "本地") return f_checkEndTime()
        if(UserManager.m_user.user_type < 2) return false
        return f_checkEndTime()
    }

    /**
     * Local sources always pass, even with no login. Any other source reloads user info, shows the
     * login alert for id -255, and then needs user_type 2 or more and an unexpired end time.
     */
    fun f_authority(source: String = "本地", userid: String): Boolean{
        if(source == "本地") return true
        UserManager.init_userInfo()
        if(UserManager.m_user.user_id == -255){
            f_showalert("请先登录/注册。", "用户权限检查")
            return false
        }
        if(UserManager.m_user.user_type < 2) return false
        return f_checkEndTime()
    }

    /**
     * Formats the current time to the minute and parses it back, so seconds are dropped before the
     * comparison with m_user.end_time in the same pattern. An unparsable end time returns false;
     * an end time within the current minute gives diff 0 and passes.
     */
    fun f_checkEndTime(): Boolean{
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val current: String = dateFormat.format(Calendar.getInstance().time)
        val current_date = dateFormat.parse(current)
        val s_endtime = UserManager.m_user.end_time
        var endTime: Date
        try {
            endTime = dateFormat.parse(s_endtime)
        }catch(e:Exception){
            return false
        }
        val diff: Long = endTime.time - current_date.time
        return (diff >= 0)
    }

    /**
     * Next free local id: one above MapDBHelper.getMaxMapID.
     */
    fun getLocalMapID(): Int{
        return mapDBHelper.getMaxMapID() + 1
    }

    /**
     * Non-cancelable alert with a single OK button; the default title is the one used for
     * input-check messages.
     */
    fun f_showalert(msg: String, s_title: String = "输入检查结果") {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setMessage(msg)
            .setCancelable(false)
            .setNegativeButton(
                "OK",
                DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })
        val alert = dialogBuilder.create()
        alert.setTitle(s_title)
        alert.show()
    }

    /**
     * Shows a confirm dialog. Its delete button removes each selected map through
     * MapManager.removeMap one at a time, then clears the selection and rebuilds the table and
     * timers; cancel only closes the dialog.
     */
    fun f_delConfirm(msg: String, view: View): Boolean {
        var bl_re: Boolean = true
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("删除",
                DialogInterface.OnClickListener
                { dialog, id ->
                    var m_index: Int
                    var m_state: Int = 0
                    m_index = 0
                    for (i in 0..(m_TAMap.size - 1)) {
                        val m_localMapID = m_TAMap[i]
                        MapManager.removeMap(m_localMapID)
                        m_index++
                        // each map's request ends before the next one starts: they share the flag
                        m_state = 0
                        while(m_state < 2) m_state = MapManager.m_MMRunning
                    }
                    // m_index already equals the list size here, so this only re-checks
                    // m_MMRunning.
                    while(m_index < m_TAMap.size || m_state < 2){
                        m_state = MapManager.m_MMRunning
                    }
                    m_TAMap.clear()
                    m_TAMapInfo.clear()
                    f_removeTimerMapAll()
                    loadData(view)
                    f_VInitAddtimer()
                    bl_re = true
                })
            .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, id ->
                dialog.cancel()
                bl_re = false
            })
        val alert = dialogBuilder.create()
        alert.setTitle("输入检查结果")
        alert.show()
        return bl_re
    }

    /**
     * Current time as yyyy-MM-dd HH:mm:ss, from getFRTime with a month offset of zero.
     */
    fun getFreshtime(m_inter: Int):String{
        val formatter = "yyyy-MM-dd HH:mm:ss"
        return getFRTime(0, formatter)
    }

    /**
     * Starts one MyTimer for each item id in m_TimerMap, with zero minutes and the text of the
     * row's refresh cell, and appends it so m_TimerMapInfo stays index-aligned. It must follow
     * loadData, which fills m_TimerMap, and that must follow f_removeTimerMapAll. Otherwise old
     * entries would get a second timer and the two lists would no longer line up.
     */
    fun f_VInitAddtimer() {
        val m_size = m_TimerMap.size
        for (xi in 0..m_size - 1) {
            val map_item_id = m_TimerMap[xi]
            // Item id plus 5000 is the refresh cell, and plus 4000 is the remaining-time cell that
            // the timer updates.
            val m_MapRFTV: TextView = mTableLayout!!.findViewById(map_item_id + 5000)
            val m_tv: TextView = mTableLayout!!.findViewById(map_item_id + 4000)
            val m_frtime: String = m_MapRFTV.text.toString()
            val m_tv_map: TextView = mTableLayout!!.findViewById(map_item_id + 1000)  //map
            val str_voice = m_tv_map.text.toString()
            val m_tv_boss: TextView = mTableLayout!!.findViewById(map_item_id + 2000)  //boss
            val str_voice2 = m_tv_boss.text
            // Label handed to MyTimer: map name, two spaces, then boss name.
            val str_voice1 = str_voice + "  " + str_voice2
            m_TimerMapInfo.add(
                MyTimer(
                    str_voice1,
                    0,
                    m_tv,
                    m_v,
                    m_frtime))
            val str_x: String = m_TimerMapInfo[m_TimerMapInfo.size - 1].str_fresh
            // Shows characters 11 to 15 of the timer's str_fresh, not of the stored text, but only
            // when the stored text is longer than 16 characters; otherwise the cell is blanked.
            if (m_frtime != null && m_frtime.length > 16) {
                val s = str_x.substring(11, 16)
                m_MapRFTV.setText(s)
            } else {
                m_MapRFTV.setText("")
            }
        }
    }

    /**
     * Replaces any timer on one row. In mode 0, rmin is whole minutes: the remaining cell shows
     * it, a new MyTimer counts from it, the item id is recorded, and the timer's str_fresh is
     * saved as the map's refresh time. In any other mode, rmin is a refresh time string handed to
     * MyTimer with zero minutes, and nothing is saved. Either way the refresh cell shows
     * characters 11 to 15, so that string must be at least 16 characters long.
     */
    fun f_addTimerMap(map_item_id: Int, rmin: String, i_mode: Int = 0) {
        val m_tv: TextView = mTableLayout!!.findViewById(map_item_id + 4000)
        val m_MapIDTV: TextView = mTableLayout!!.findViewById(map_item_id)
        val m_MapRFTV: TextView = mTableLayout!!.findViewById(map_item_id + 5000)
        m_tv.setText(rmin)
        // The hidden checkbox at the item id holds the map id text; toInt throws if that text is
        // not a number.
        val m_map_id = m_MapIDTV.text.toString().toInt()
        val m_tv_map: TextView = mTableLayout!!.findViewById(map_item_id + 1000)  //map
        val str_voice = m_tv_map.text.toString()
        val m_tv_boss: TextView = mTableLayout!!.findViewById(map_item_id + 2000)  //boss
        val str_voice2 = m_tv_boss.text
        val str_voice1 = str_voice + "  " + str_voice2
        // Cancels and drops any existing timer for this item id first, so a row never has two.
        f_removeTimerMap(map_item_id)
        var str_x: String
        if(i_mode == 0) {
            m_TimerMapInfo.add(
                MyTimer(
                    str_voice1,
                    rmin.toInt(),
                    m_tv,
                    m_v))
            // m_MapIDTV.id is the item id, the same key that f_removeTimerMap and loadData use.
            m_TimerMap.add(m_MapIDTV.id)
            str_x = m_TimerMapInfo[m_TimerMapInfo.size - 1].str_fresh
            updateMapRftime(m_map_id, str_x)
        }else{
            m_TimerMapInfo.add(MyTimer(str_voice1, 0, m_tv, m_v,rmin))
            str_x = rmin
        }
        val s: String = str_x.substring(11, 16)
        m_MapRFTV.setText(s)
    }

    /**
     * Writes the refresh time into the local table row with this map id, then passes the same
     * value to MapManager. Returns true in every case.
     */
    private fun updateMapRftime(mMapId: Int, rftime: String): Boolean{
        val str_sql: String =
            "UPDATE ${MapDBContract.MapEntries.TABLE_NAME_ALL} set ${MapDBContract.MapEntries.COLUMN_RFTIME}='${rftime}' where ${MapDBContract.MapEntries.COLUMN_MAP_ID}=${mMapId}"
        mapDBHelper!!.exeSQL(str_sql)
        MapManager.updateMapRftime(mMapId, rftime)
        return true
    }

    /**
     * Empties the selection lists and both timer lists.
     */
    fun f_clearAll(){
        if(m_TAMap.size > 0){
            m_TAMap.clear()
            m_TAMapInfo.clear()
        }
        if(m_TimerMap.size > 0){
            m_TimerMap.clear()
            m_TimerMapInfo.clear()
        }
    }

    /**
     * Finds the item id in m_TimerMap and uses that index for both lists, cancelling the timer
     * before removing it. An unknown id changes nothing.
     */
    fun f_removeTimerMap(item_map_id: Int) {
        val m_index = m_TimerMap.indexOf(item_map_id)
        if (m_index > -1) {
            m_TimerMapInfo[m_index].f_cancel()
            m_TimerMap.removeAt(m_index)
            m_TimerMapInfo.removeAt(m_index)
        }
    }

    /**
     * Cancels every timer before clearing both lists, so no MyTimer keeps updating cells that
     * loadData is about to remove.
     */
    fun f_removeTimerMapAll() {
        val m_size = m_TimerMap.size
        if (m_size > 0) {
            for (xi in 0..m_size - 1) {
                m_TimerMapInfo[xi].f_cancel()
            }
            m_TimerMap.clear()
            m_TimerMapInfo.clear()
        }
    }

    /**
     * m_item_id is a row's checkbox id. The hidden checkbox's checked state records the selection,
     * so tapping any visible cell toggles the whole row. view must contain the table, as
     * loadData's root view does.
     */
    public fun f_click(m_item_id: Int, view: View) {
        val tv: CheckBox = view!!.findViewById(m_item_id)
        if (tv.isChecked) {  // isChecked: unCheck first
            f_unCheck(m_item_id, view)
            tv.isChecked = false
        } else {
            f_schgcheck(m_item_id, view)
            tv.isChecked = true
        }
    }

    /**
     * Highlights the checkbox and the seven cells 1000 to 7000 above the item id, then appends the
     * map id and the checkbox id to the selection lists. Example: item id 1002 colours cells 2002,
     * 3002 and so on up to 8002.
     */
    public fun f_schgcheck(m_id: Int, view: View) {
        val xtv: CheckBox? = mTableLayout?.findViewById(m_id)
        xtv?.setBackgroundColor(Color.parseColor("#D0081887"))
        xtv?.setTextColor(ContextCompat.getColor(view.context, R.color.white))

        for (xi in 1..7) {
            val trx: TextView? = mTableLayout?.findViewById(xi * 1000 + m_id)
            trx?.setBackgroundColor(Color.parseColor("#D0081887"))
            trx?.setTextColor(ContextCompat.getColor(view.context, R.color.white))
        }
        // The checkbox text must be the numeric map id that loadData set. The header checkbox, id
        // 1000, has no text, and no click handler passes it in.
        m_TAMap.add(xtv?.text.toString().toInt())
        if (xtv != null) m_TAMapInfo.add(xtv.id)
    }

    /**
     * Restores the cell colours by column offset: even offsets get f8f8f8, odd ones white, and all
     * text turns black. Then removes the map id and the checkbox id from the selection lists by
     * value.
     */
    public fun f_unCheck(m_item_id: Int, view: View) {
        var xtv: CheckBox? = null
        xtv = mTableLayout?.findViewById(m_item_id)
        when {
            // row color
            xtv != null -> xtv!!.setBackgroundColor(Color.parseColor("#f8f8f8"))
        }
        xtv?.setTextColor(ContextCompat.getColor(view.context, R.color.black))

        for (xi in 1..7) {
            val trx: TextView? = mTableLayout?.findViewById(xi * 1000 + m_item_id)
            if (xi % 2 == 0)
                trx?.setBackgroundColor(Color.parseColor("#f8f8f8"))
            else
                trx?.setBackgroundColor(Color.parseColor("#ffffff"))
            trx?.setTextColor(ContextCompat.getColor(view.context, R.color.black))
        }
        // remove with an Int on a MutableList<Int> removes the element equal to that value, not
        // the element at that index.
        m_TAMap.remove(xtv?.text.toString().toInt())
        if (xtv != null) m_TAMapInfo.remove(xtv.id)
    }

    fun f_saveState() {

    }

    /**
     * Span click handlers handed to UserRegMode; they open the privacy and agreement pages.
     */
    private val m_privacyspanclick: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            showPrivacy()
        }
    }
    private val m_agreementspanclick: ClickableSpan = object : ClickableSpan() {
        override fun onClick(v: View) {
            showAgreement()
        }
    }
    /**
     * The agreement and privacy pages both use m_Privacy, which btn_agreement_goback dismisses.
     * Each page is an HTML file from the app's assets.
     */
    private fun showAgreement() {
        m_Privacy = AgreementShow(
            my_actx!!, m_onClickListenerPop,"file:///android_asset/agreement.html")
        var m_flayout: FrameLayout
        // Anchors on act_allmap and falls back to act_selmap when that lookup throws; the other
        // popups below follow the same pattern.
        try {
            m_flayout = my_actx!!.findViewById<FrameLayout>(R.id.act_allmap)
        }catch(e: Exception){
            m_flayout = my_actx!!.findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_Privacy?.showAtLocation(
            m_flayout, Gravity.CENTER, 10, 10)
    }
    /**
     * The same as showAgreement, but with the privacy page.
     */
    private fun showPrivacy() {
        m_Privacy = AgreementShow(
            my_actx!!, m_onClickListenerPop,"file:///android_asset/privacy.html")
        var m_flayout: FrameLayout
        try {
            m_flayout = my_actx!!.findViewById<FrameLayout>(R.id.act_allmap)
        }catch(e: Exception){
            m_flayout = my_actx!!.findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_Privacy?.showAtLocation(
            m_flayout, Gravity.CENTER, 10, 10)
    }

    /**
     * Registration popup. Its buttons go to m_onClickListenerPop, and its links use the two spans
     * above.
     */
    private fun showURegMode() {
        m_UsrRegModel = UserRegMode(
            my_actx!!, m_onClickListenerPop, m_agreementspanclick, m_privacyspanclick)
        var m_flayout: FrameLayout
        try {
            m_flayout = my_actx!!.findViewById<FrameLayout>(R.id.act_allmap)
        }catch(e: Exception){
            m_flayout = my_actx!!.findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_UsrRegModel?.showAtLocation(
            m_flayout, Gravity.CENTER, 10, 10)
    }
    /**
     * Pay popup whose buttons update the user's authority through updateAPayUserAuth.
     */
    private fun showPay() {
        m_Pay = Pay(
            my_actx!!, m_onClickListenerPop)
        var m_flayout: FrameLayout
        try {
            m_flayout = my_actx!!.findViewById<FrameLayout>(R.id.act_allmap)
        }catch(e: Exception){
            m_flayout = my_actx!!.findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_Pay!!.showAtLocation(
            m_flayout, Gravity.CENTER, 10, 10)
    }

    /**
     * Handles the buttons of the pay, agreement and registration popups.
     */
    private val m_onClickListenerPop: View.OnClickListener = View.OnClickListener { v ->
        when (v?.id) {
            //for pay pop menu
            R.id.btn_pay_wechat -> {
                // Both pay buttons take the same path, passing the popup's user_type and
                // pay_duration.
                updateAPayUserAuth(m_Pay?.user_type, m_Pay?.pay_duration)
                m_Pay?.dismiss()
            }
            R.id.btn_pay_ali -> {
                updateAPayUserAuth(m_Pay?.user_type, m_Pay?.pay_duration)
                m_Pay?.dismiss()
            }
            R.id.btn_pay_goback -> {
                m_Pay?.dismiss()                // 点击返回
            }


            R.id.btn_agreement_goback -> {
                m_Privacy?.dismiss()            // 点击返回
            }
           //for usr reg pop menu
            R.id.btn_usrrg_phone -> {
                // i_ex is true only when the registration popup exists, has its agreement checkbox
                // and that box is unchecked; in that case only the alert is shown.
                var i_ex: Boolean = false
                if(m_UsrRegModel != null){
                    i_ex = (m_UsrRegModel?.chk_ap != null && !m_UsrRegModel?.chk_ap!!.isChecked)
                }
                if(i_ex){
                    f_showalert("请同意《用户协议》和《隐私政策》。", "输入检查")
                }else {
                    m_UsrRegModel?.dismiss()
                    var int_state:Int = 0
                    // The flag is reset before the request, so the wait below cannot end early on
                    // a value of 2 or more left from an earlier call.
                    UserManager.m_UMRunning = 0
                    var tmp_username = UserManager.getUNameByPhone()
                    var tmp_usernname:String
                    // Uses the first 14 characters as the second name argument. A shorter string
                    // makes substring throw, and the whole string is used instead.
                    try{
                        tmp_usernname = tmp_username.substring(0,14)
                    }catch(e:Exception){
                        tmp_usernname = tmp_username
                    }
                    UserManager.queryUserFromServer(1, tmp_username, tmp_usernname)
                    // Blocks the calling thread until UserManager.m_UMRunning reaches 2 or more.
                    while (int_state < 2)
                        int_state = UserManager.m_UMRunning
                }
            }

            R.id.btn_usrrg_wechat -> {
                var i_ex: Boolean = false
                if(m_UsrRegModel != null){
                    i_ex = (m_UsrRegModel?.chk_ap != null && !m_UsrRegModel?.chk_ap!!.isChecked)
                }
                if(i_ex){
                    f_showalert("请同意《用户协议》和《隐私政策》。", "输入检查")
                }else {
                    println("wechat login")
                }
            }
        }
    }

    /**
     * Current time shifted by mon months and formatted with spatten. Example: mon 0 with the
     * default pattern gives the current minute as yyyy-MM-dd HH:mm.
     */
    private fun getFRTime(mon: Int, spatten: String = "yyyy-MM-dd HH:mm"): String {
        val date = Date()
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.MONTH, mon)
        val sdf = SimpleDateFormat(spatten)
        return sdf.format(cal.time)
    }

    /**
     * Both values must be non-null, or the !! throws, as it does when no pay popup has been shown.
     */
    private fun updateAPayUserAuth(u_type: Int?, paytime: Int?): Boolean {
        return UserManager.updateAPayUserAuth(u_type!!, paytime!!)
    }

}
