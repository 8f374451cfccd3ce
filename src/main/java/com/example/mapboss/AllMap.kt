/*
 * Shows the maps whose active flag is 0 in the local database as a table with a checkbox, name,
 * boss, interval and source column, and lets the user add, delete or activate them. The ids of
 * checked rows gather in m_TAMap. The delete and activate buttons read that list, and every call
 * to loadData empties it and rebuilds the table. New maps come from the AddMap popup through
 * onClickListener, which validates the input and then passes the map to MapManager or inserts it
 * locally. mapDBHelper is assigned in onCreateView, and that must happen before any table load or
 * button handler uses it.
 */
package com.example.mapboss

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.example.mapboss.map.MapManager
import com.example.mapboss.userauth.UserManager

import java.text.DecimalFormat
import java.text.SimpleDateFormat

/**
 * act_x is optional, so the fragment can also be built with no argument and then uses the activity
 * it is attached to.
 */
class AllMap(private val act_x: Activity? = null) : Fragment() {
    /**
     * Assigned in onCreateView, and read by loadData, the dialogs and the popup handler; reading
     * it earlier throws because it is lateinit.
     */
    lateinit var mapDBHelper: MapDBHelper
    /**
     * Replaced by a new popup on each press of the add button; onClickListener reads the entered
     * fields from whichever popup is current.
     */
    var createUserPopWin: AddMap? = null
    var mTableLayout: TableLayout? = null
    /**
     * Map ids of the checked data rows, parsed from each checkbox's text. Checking adds an id, and
     * unchecking removes the first equal value, not an index.
     */
    var m_TAMap: MutableList<Int> = ArrayList()
    // A fragment the system recreates has no argument: it then uses the activity it is attached to.
    val my_actx: Activity get() = act_x ?: requireActivity()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view:View = inflater.inflate(R.layout.activity_allmap, container, false)

        // The helper is opened with the inflated view's context, before the first loadData call
        // below needs it.
        mapDBHelper = MapDBHelper(view.context, null, null, MapDBHelper.DATABASE_VERSION)
        mTableLayout = view.findViewById(R.id.tableMaps)
        // Stretching every column lets the five cells of each row share the full table width.
        mTableLayout!!.setStretchAllColumns(true)
        view.findViewById<TableLayout>(R.id.tableMaps).setPadding(0, 0, 0, 0)
        view.findViewById<LinearLayout>(R.id.ll_table).setPadding(0, 100, 0, 10)
        view.findViewById<Button>(R.id.btn_addmap).setPadding(10, 0, 10, 2)
        view.findViewById<Button>(R.id.btn_delete).setPadding(10, 0, 10, 2)
        view.findViewById<Button>(R.id.btn_show_all).setPadding(10, 0, 10, 2)


        // my_actx falls back to the attached activity when no activity was passed to the
        // constructor.
        view.findViewById<Button>(R.id.btn_addmap).setOnClickListener{ showEditPopWin(my_actx, view) }
        view.findViewById<Button>(R.id.btn_show_all).setOnClickListener { loadData(view) }
        // Acts only when at least one map is checked; the SQL deletes run inside the dialog's
        // confirm button, not here.
        view.findViewById<Button>(R.id.btn_delete).setOnClickListener {
            var str_x:String = "警告：删除所选备选地图！！！"
            if( m_TAMap.size > 0 ) {
                if( f_delConfirm( str_x, view ) ) {
                    System.out.println("...delete selected maps")
                }
            } else {
                str_x = "没有选中的地图！"
                f_showalert(str_x)
            }

        }

        // Statement prefix; each selected id is appended, so id 7 gives "update <table> set
        // <active column>=1 where <map id column>=7".
        view.findViewById<Button>(R.id.btn_actmap).setOnClickListener {
            var str_x: String = "update " + MapDBContract.MapEntries.TABLE_NAME_ALL + " set " +
                    MapDBContract.MapEntries.COLUMN_BLACTIVE + "=1" + " where " +
                    MapDBContract.MapEntries.COLUMN_MAP_ID + "="
            var str_sql:String =""
            var str_lMapID:String = ""
            var str_t:String
            var int_state = -1
            // For each id in turn: ask MapManager to activate it, then poll MapManager.m_MMRunning
            // until it reaches 2 or more.
            if( m_TAMap.size > 0  ) {
                for (i in 0..m_TAMap.size - 1) {
                    int_state = -1
                    str_lMapID = m_TAMap[i].toString()
                    // activate map from backup to running map
                    MapManager.ActiveMap( str_lMapID )

                    // waiting for map manager running over!
                    while (int_state < 2) {
                        int_state = MapManager.m_MMRunning
                    }
                    // update active field in local database
                    if ( int_state > 2 ) {
                        str_sql = str_x + str_lMapID
                        mapDBHelper.exeSQL(str_sql)
                    }
                }
                // After the reload the activated maps drop out of the table, because loadData
                // lists only rows with the active flag at 0.
                m_TAMap.clear()
                loadData(view)
            } else {
                str_x = "没有选中的地图！"
                str_t = "激活备用地图"
                f_showalert(str_x, str_t)
            }
        }

        // Fills the table once when the view is first created.
        loadData(view)

        return view
    }

    @SuppressLint("SetTextI18n")
    private fun loadData(view: View) {

        // Base padding: d - 15 gives 5 px and d - 5 gives 15 px, the two values used for the cells
        // below.
        val d = 20
        val leftRowMargin = 0
        val topRowMargin = 0
        val rightRowMargin = 0
        val bottomRowMargin = 0
        var textSpacer: TextView? = null
        var textSize:Float = 24.0f
        // 28 px, four more than textSize; used for the header cells and the BOSS data column.
        var smallTextSize:Float = textSize + 4.0f

        // Where-clause handed to readMapswhere, so only maps with the active flag at 0 are listed.
        val str_con:String = "bl_active=0"
        val data = mapDBHelper!!.readMapswhere( str_con )
        val sdf = SimpleDateFormat("dd MM, yyyy")
        val decimalFormat = DecimalFormat("0.00")

        val rows = data.size
        mTableLayout?.removeAllViews()
        // the new checkboxes start unchecked, and so does the selection
        m_TAMap.clear()
        System.out.println("...计时服务数(" + rows + ")")
        Toast.makeText(view.context, "...计时服务数(" + rows + ")", Toast.LENGTH_SHORT).show();
        // i == -1 builds the header row and i = 0 until rows builds one row per map. With 3 maps
        // this adds 4 content rows plus 3 separators.
        for (i in -1 until rows) {
            // Only the header pass keeps this placeholder, and the header branches below never
            // read its fields; data rows replace it with data[i].
            var row = AllMapModel((i+1).toString(), "map_" + i, "boss_" + (i+1), 1, 0, "20220620 22:30:00", 1, "本地")

            // titles of Table
            if (i > -1) {
                row = data[i]
            } else {
                textSpacer = TextView(view.context)
                textSpacer.text = ""
            }

            val tv = CheckBox(view.context)
            // Column ids are offset by 1000 per column: the header checkbox gets 1000, and map row
            // i = 0 gets 1001, 2001, 3001, 4001 and 5001.
            tv.id = i+1001
            tv.layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
            )
            tv.gravity = Gravity.LEFT
            tv.setPadding(d - 15, d - 5, 0, d - 5)
            if (i == -1) {
                tv.text = "ID"
                // The header checkbox is disabled and gets no listener, so it never adds to
                // m_TAMap.
                tv.isEnabled = false
                tv.setBackgroundColor(Color.parseColor("#f0f0f0"))
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            } else {
                tv.setBackgroundColor(Color.parseColor("#f8f8f8"))
                tv.text = row.map_id
                // isChecked is set before the listener is attached, so this initial state does not
                // add the id to m_TAMap.
                if( row.bl_active == 1 ) {
                    tv.isChecked = true
                } else {
                    tv.isChecked = false
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                // The id comes from the checkbox text via toInt(), so map_id must hold a plain
                // integer or a check throws NumberFormatException.
                tv.setOnCheckedChangeListener { buttonView, isChecked ->
                    val msg = "You have " + (if (isChecked) "checked" else "unchecked")
                    if( isChecked ) {
                        tv.setTextColor(ContextCompat.getColor(view.context, R.color.chk_true))
                        m_TAMap.add(tv.text.toString().toInt())
                    } else {
                        tv.setTextColor(ContextCompat.getColor(view.context, R.color.chk_false))
                        m_TAMap.remove(tv.text.toString().toInt())
                    }
                }
            }
            val tv2 = TextView(view.context)
            tv2.id = i+2001
            if (i == -1) {
                tv2.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            } else {
                tv2.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT)
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            tv2.setPadding(d - 15, 0, 0, d - 15)
            tv2.gravity = Gravity.LEFT
            // This later call replaces the padding set just above, leaving 5 px left and 15 px top
            // and bottom.
            tv2.setPadding(d - 15, d - 5, 0, d - 5)
            if (i == -1) {
                tv2.text = "地图"
                tv2.setBackgroundColor(Color.parseColor("#f7f7f7"))
            }
            else {
                tv2.setBackgroundColor(Color.parseColor("#ffffff"))
                tv2.setTextColor(Color.parseColor("#000000"))
                tv2.text = row.map_name
            }

            val tv3 = TextView(view.context)
            tv3.id = i+3001
            if (i == -1) {
                tv3.layoutParams =TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
                tv3.setPadding(d - 15, d - 15, 0, d - 15)
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            }
            else {
                tv3.layoutParams =TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
                tv3.setPadding(d - 15, 0, 0, d - 15)
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            tv3.gravity = Gravity.LEFT
            // As with the other columns, this final setPadding replaces the padding from the
            // branch above.
            tv3.setPadding(d - 15, d - 5, 0, d - 5)
            if (i == -1) {
                tv3.text = "BOSS"
                tv3.setBackgroundColor(Color.parseColor("#f0f0f0"))
            }
            else {
                tv3.setBackgroundColor(Color.parseColor("#f8f8f8"))
                tv3.setTextColor(Color.parseColor("#000000"))
                // BOSS data cells end up at smallTextSize, replacing the textSize set in the
                // branch above.
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
                tv3.text = row.boss_name
            }

            val tv4 = TextView(view.context)
            tv4.id = i+4001
            if (i == -1) {
                tv4.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
                tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
                tv4.setPadding(d - 15, d - 5, 0, d - 5)
            }
            else {
                tv4.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT)
                tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            tv4.gravity = Gravity.LEFT
            tv4.setPadding(d - 15, d - 5, 0, d - 5)
            if (i == -1) {
                tv4.text = "间隔"
                tv4.setBackgroundColor(Color.parseColor("#f7f7f7"))
            }
            else {
                tv4.setBackgroundColor(Color.parseColor("#ffffff"))
                tv4.setTextColor(Color.parseColor("#000000"))
                tv4.text = row.inter.toString()
            }

            val tv5 = TextView(view.context)
            tv5.id = i+5001
            if (i == -1) {
                tv5.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
                tv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            }
            else {
                tv5.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT)
                tv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                tv5.setPadding(d - 15, d - 5, 0, d - 5)
            }
            tv5.gravity = Gravity.LEFT
            tv5.setPadding(d - 15, d - 5, 0, d - 5)
            if (i == -1) {
                tv5.text = "来源"
                tv5.setBackgroundColor(Color.parseColor("#f7f7f7"))
            }
            else {
                tv5.setBackgroundColor(Color.parseColor("#ffffff"))
                tv5.setTextColor(Color.parseColor("#000000"))
                tv5.text = row.source
            }

            // table row (title or map)
            val tr = TableRow(view.context)
            // Row ids follow the same offset as the cells: the header row is 0, and map row i is i
            // + 1.
            tr.id = i+1
            val trParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
                    trParams.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)
            tr.setPadding(0, 0, 0, 0)
            tr.layoutParams = trParams
            tr.addView(tv)
            tr.addView(tv2)
            tr.addView(tv3)
            tr.addView(tv4)
            tr.addView(tv5)
            if (i > -1) {
                tr.setOnClickListener { v ->
                    val selectedTableRow = v as TableRow
                }
            }
            // The row is added with the same TableLayout params that were set on it just above.
            mTableLayout?.addView(tr, trParams)

            // separator row below each map
            if (i > -1) {
                // Separator after each map row: a 1 px grey TextView spanning three columns, with
                // its margins all 0.
                val trSep = TableRow(view.context)
                val trParamsSep = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
                        trParamsSep.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)
                trSep.layoutParams = trParamsSep
                val tvSep = TextView(view.context)
                val tvSepLay = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT
                )
                tvSepLay.span = 3
                tvSep.layoutParams = tvSepLay
                tvSep.setBackgroundColor(Color.parseColor("#d9d9d9"))
                tvSep.height = 1
                trSep.addView(tvSep)
                mTableLayout?.addView(trSep, trParamsSep)
            }
        }

    }

    /**
     * Creates a fresh AddMap wired to onClickListener and centres it over R.id.act_allmap with a
     * 10 px offset.
     */
    fun showEditPopWin(act_x: Activity, view: View) {
        // create an instance of popup window
        createUserPopWin = AddMap(act_x, onClickListener)

        // display the popup window
        createUserPopWin!!.showAtLocation(
            view.findViewById<View>(R.id.act_allmap),
            Gravity.CENTER,
            10,
            10
        )
    }

    /**
     * Handles both popup buttons: submit validates and saves the new map, and go-back only closes
     * the popup.
     */
    private val onClickListener : View.OnClickListener = object : View.OnClickListener {
        @SuppressLint("UseValueOf", "SetTextI18n", "CutPasteId")
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.btn_submit -> {
                    if (createUserPopWin == null) {
                        createUserPopWin?.dismiss()
                        return
                    }
                    // Nullable text is turned into a string before trimming; a missing field
                    // yields the text "null", which passes the empty-name check.
                    var str_map_name:String = (createUserPopWin?.edt_map_name?.text).toString().trim()
                    var str_boss_name:String = (createUserPopWin?.edt_boss_name?.text).toString().trim()
                    var str_inter:String = (createUserPopWin?.edt_inter?.text).toString().trim()
                    var bl_active = 0
                    var frtime:String = ""
                    var vn = 1
                    val str_source = createUserPopWin?.str_spn_selected.toString()
                    // Default id is one above the highest stored id; with a maximum of 12 the new
                    // map gets 13.
                    var int_mapid:Int = mapDBHelper.getMaxMapID()+1

                    // Codes from f_CheckColumnInput are 1 for valid, -1 for empty map name, -2 for
                    // empty boss name and -3 for an interval that is not an integer.
                    val rs_vldColumn:ReturnModel = f_CheckColumnInput(str_map_name, str_boss_name, str_inter)
                    if( rs_vldColumn.int_result == 1 ) {
                        // check authority
                        if( f_authority(str_source, UserManager.m_user.user_id.toString()) ) {
                            // waiting for MapManager to do its work
                            var int_state = 0
                            // For the server source the id comes from getMapIDFromServer, which
                            // computes the same local maximum plus one.
                            if( str_source == "服务器" ) { int_mapid = getMapIDFromServer() }
                            var tmp_mapmodel = AllMapModel(
                                int_mapid.toString(), str_map_name, str_boss_name, str_inter.toInt(),
                                bl_active, frtime, vn, str_source
                            )
                            // save this map into MapManager //
                            MapManager.addMap(tmp_mapmodel)

                            // Polls MapManager.m_MMRunning until it reaches 2 or more, and only
                            // then closes the popup and reloads.
                            while( int_state < 2 ) {
                                int_state = MapManager.m_MMRunning
                            }

                            createUserPopWin?.dismiss()
                            // v is the submit button, not the fragment view; loadData needs only
                            // its context, so the table still refreshes.
                            loadData(v!!)
                        } else {
                            // server maps need a higher user level
                            if (str_source == "服务器") {
                                // close popWindow
                                createUserPopWin?.dismiss()

                                f_showalert("请至菜单：用户中心，升级用户权限。", "用户权限检查")
                            } else { //local user
                                // Without authority a local map skips MapManager and is inserted
                                // straight into the database with the active flag 0.
                                mapDBHelper.insertMap( AllMapModel(int_mapid.toString(), str_map_name, str_boss_name, str_inter.toInt(),
                                    bl_active, frtime, vn, str_source) )

                                // close popWindow
                                createUserPopWin?.dismiss()

                                // refresh display
                                loadData(v!!)
                            }
                        }
                    } else if( rs_vldColumn.int_result == -3 ) {
                        // Only the interval error clears its field; for any failure the popup
                        // stays open so the user can correct the input.
                        createUserPopWin?.edt_inter?.setText("")
                    }
                }
                R.id.btn_goback -> {
                    createUserPopWin?.dismiss()
                }
            }
        }
    }

    /**
     * Checks in order and stops at the first failure, showing its alert: map name, then boss name,
     * then interval. "15" and "-5" pass, while "1.5" and "" return -3.
     */
    fun f_CheckColumnInput(str_map:String, str_boss:String, str_inter:String):ReturnModel {
        var int_tmp = -1
        var str_t = "方法被覆写"

        if( str_map == "" ) {
            str_t = "地图名不能为空"
            f_showalert(str_t)
            return ReturnModel(-1, str_t)
        }

        if( str_boss == "" ) {
            str_t = "BOSS名不能为空"
            f_showalert(str_t)
            return ReturnModel(-2, str_t)
        }

        try {
            int_tmp = str_inter.toInt()
            return ReturnModel(1, "succucced!")
        } catch (e: Exception) {
            str_t = "间隔必须为整数分钟"
            f_showalert(str_t)
            return ReturnModel(-3, str_t)
        }
    }
    /**
     * Returns true for every source and user id, so submit always goes through MapManager.
     */
    fun f_authority(source:String = "本地", userid:String):Boolean {
        return true
    }
    /**
     * Computes the id from the local database as the highest map id plus one.
     */
    fun getMapIDFromServer():Int {
        var int_t = 0

        int_t = mapDBHelper.getMaxMapID()+ 1

        return int_t
    }

    /**
     * The dialog cannot be cancelled by tapping outside it; only OK closes it. The default title
     * is used for input-check messages.
     */
    fun f_showalert( msg:String, s_title:String = "输入检查结果") {
        val dialogBuilder = AlertDialog.Builder(this.context)
        dialogBuilder.setMessage( msg )
            .setCancelable( false )
            .setNegativeButton("OK", DialogInterface.OnClickListener(){
                    dialog , id -> dialog.cancel()
            })
        //create dialog box
        val alert = dialogBuilder.create()
        //set title to dialog box
        alert.setTitle(s_title)
        // display alert dialog box
        alert.show()
    }

    /**
     * Builds a confirm dialog. Its delete button runs one delete statement per selected id, for
     * example "delete from <table> where <map id column>=4", then clears the selection and
     * reloads.
     */
    fun f_delConfirm( msg:String, view: View ):Boolean {
        val dialogBuilder = AlertDialog.Builder(this.context)
        var str_delSQL:String = "delete from " + MapDBContract.MapEntries.TABLE_NAME_ALL +
                " where " + MapDBContract.MapEntries.COLUMN_MAP_ID + "="
        var str_sql = ""
        var bl_re = true
        dialogBuilder.setMessage( msg )
            .setCancelable( false )
            .setPositiveButton("删除", DialogInterface.OnClickListener(){
                    dialog , id ->
                        for (i in 0..m_TAMap.size-1 ) {
                            str_sql = str_delSQL + m_TAMap[i]
                            mapDBHelper.exeSQL(str_sql)
                        }
                        m_TAMap.clear()
                        loadData(view)
                        bl_re = true
            })
            .setNegativeButton("取消", DialogInterface.OnClickListener(){
                    dialog , id -> dialog.cancel()
                    bl_re = false
            })
        //create dialog box
        val alert = dialogBuilder.create()
        //set title to dialog box
        alert.setTitle("输入检查结果")
        // display alert dialog box
        alert.show()

        return bl_re
    }

    /**
     * Sets the active flag for a single map id and returns exeSQL's result; the return inside let
     * leaves the whole function.
     */
    fun f_liveMap( map_id:String ):Boolean {
        let {
            var str_sql = "update " + MapDBContract.MapEntries.TABLE_NAME_ALL + " set " +
                    MapDBContract.MapEntries.COLUMN_BLACTIVE + "=1" + " where " +
                    MapDBContract.MapEntries.COLUMN_MAP_ID + "=" + map_id
            return mapDBHelper.exeSQL(str_sql)
        }
    }

    fun getFreshtime( m_inter:Int ):String {
        return  "20220620 22:30:00"
    }

}
