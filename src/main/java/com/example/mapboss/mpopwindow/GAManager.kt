/*
 * Shows a full-width popup over a map activity with two tables: the rooms the user is in, and the
 * room invitations waiting for them. Each table is built row by row from GroupManager's lists.
 * Construction inflates the layout and dims the activity's map frame. It then starts one coroutine
 * on GroupManager's lifecycle scope that fetches rooms, then invitations, and fills each table
 * once the shared GroupManager.m_CSRuning flag shows the request finished. The last cell of a room
 * row leads, after a confirmation dialog, to GroupManager.leaveRoom; the last cell of an
 * invitation row calls GroupManager.AgreeInv and refreshes both tables. Cells in a row find each
 * other through view ids computed from the row index, so the id offsets in the table builders and
 * in the click handlers must stay in step.
 */
package com.example.mapboss.mpopwindow

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import com.example.mapboss.R
import com.example.mapboss.group.AGroup
import com.example.mapboss.group.AGroupDBContract
import com.example.mapboss.group.GroupManager
import com.example.mapboss.userauth.UserManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * itemsOnClick is attached to both the back and the apply button, so the caller must tell them
 * apart by the clicked view. mContext must be an activity whose content has a FrameLayout with id
 * act_allmap or act_selmap; if it has neither, construction throws.
 */
class GAManager(mContext: Activity,  itemsOnClick:View.OnClickListener):PopupWindow() {
    var m_CT:Context
    /**
     * Holds the same activity as m_CT, kept so dismiss can look up the map frame again and restore
     * it.
     */
    var m_actx:Activity
    lateinit var btn_back: Button
    lateinit var btn_apply:Button
    lateinit var pgBar_progress: ProgressBar
    /**
     * Both tables are assigned in initControls; the table builders dereference them with !!, so
     * they must not run before initControls.
     */
    var m_TableLayoutRoom: TableLayout?=null
    var m_TableLayoutInv: TableLayout?=null
    /**
     * Root of the inflated pwd_gamanager layout; it becomes the popup's content view.
     */
    var view:View
    var bl_leaveRoom:Int



    init {

        m_CT=mContext
        m_actx=mContext
        var inflater= LayoutInflater.from(mContext)
        view= inflater.inflate(R.layout.pwd_gamanager,null)
        bl_leaveRoom=0;
        // Must run before the two setOnClickListener calls below, because it assigns the lateinit
        // buttons; touching them earlier would throw UninitializedPropertyAccessException. It also
        // starts the background load, so the tables may fill in after the constructor returns.
        initControls(view)


        btn_back.setOnClickListener(itemsOnClick)
        btn_apply.setOnClickListener(itemsOnClick)
        setOutsideTouchable(false)
        this.setContentView(view)
        // Resources.getSystem() gives the whole display's width in pixels, not the activity
        // window's. On a 1080-pixel-wide screen the popup is 1080 px wide, and the table columns
        // below are sized from the same value.
        val d= Resources.getSystem().displayMetrics.widthPixels
        height=ViewGroup.LayoutParams.MATCH_PARENT
        width=d

        // dim the map layout behind the popup
        var m_flayout: FrameLayout
        // findViewById returns null when the id is absent. Assigning that null to the non-null
        // FrameLayout variable fails Kotlin's null check and throws, and the catch then tries the
        // select-map frame instead.
        try{
            m_flayout=mContext.findViewById(R.id.act_allmap)
        }catch (e:java.lang.Exception){
            m_flayout=mContext.findViewById(R.id.act_selmap)
        }
        // At 0.05 the map behind the popup is almost invisible; only dismiss sets it back to 1.
        m_flayout.alpha = 0.05f;

        // A focusable PopupWindow takes key input such as back, so those dismissals also go
        // through the dismiss override below.
        isFocusable=true

    }
    /**
     * Every dismissal passes through here, so the map frame's alpha is restored whichever way the
     * popup closes. The lookup uses the same null-check fallback as the constructor.
     */
    public override fun dismiss() {
        var m_flayout: FrameLayout
        try{
            m_flayout=m_actx.findViewById(R.id.act_allmap)
        }catch (e:java.lang.Exception){
            m_flayout=m_actx.findViewById(R.id.act_selmap)
        }
        m_flayout.alpha = 1f;
        super.dismiss()
    }

    private fun  initControls(view:View){
        btn_back = view.findViewById(R.id.btn_gaman_goback)
        btn_apply=view.findViewById(R.id.btn_gaman_apply)
        m_TableLayoutRoom = view.findViewById(R.id.tab_gaman_group)
        m_TableLayoutInv = view.findViewById(R.id.tab_gaman_inv)
        // Must be assigned before the coroutine below hides it, since the coroutine reads this
        // lateinit field.
        pgBar_progress = view.findViewById(R.id.pbBar_gaman_progress)

        pgBar_progress.setVisibility(View.VISIBLE)
        // Rooms and invitations load one after the other in a single coroutine because both wait
        // on the same GroupManager.m_CSRuning flag. Running them at once would let the second
        // reset the flag while the first is still waiting. The progress bar stays visible until
        // both tables are built.
        GroupManager.m_lifecycleScope.launch {
            loadRoomDataFromserver()
            loadInvDataFromServer()
            pgBar_progress.setVisibility(View.GONE)
        }
    }

    private suspend fun loadInvDataFromServer(){
        // Resetting to 0 before the request starts means a completion value left over from an
        // earlier request can't end the wait below. The loop relies on GroupManager raising the
        // flag to 2 or more; until then it polls every 50 ms, suspending rather than blocking.
        GroupManager.m_CSRuning = 0
        GroupManager.initAGroupInvFromServer()
        // wait, with the screen live, until the server request reports completion
        while(GroupManager.m_CSRuning < 2) {
            delay(50)
        }
        // Runs only after the wait, so it reads the invitation list the request just refreshed.
        loadDataToTableInv()
    }

    private suspend fun loadRoomDataFromserver(){

        // Same reset-then-poll handshake as the invitation load; f_click also calls this method to
        // refetch rooms after an invitation is accepted.
        GroupManager.m_CSRuning = 0
        GroupManager.initAGroupFromServer()
        // wait, with the screen live, until the server request reports completion
        while(GroupManager.m_CSRuning < 2) {
            delay(50)
        }
        loadDataToTableRoom()
    }

    /**
     * Builds a header row, then one data row and one separator row per room. The data comes from
     * GroupManager.getAGroupList at call time. It is called after a fresh fetch and again, without
     * a fetch, after leaving a room.
     */
    private fun loadDataToTableRoom(){
        var leftRowMargin = 0
        var topRowMargin = 0
        var rightRowMargin = 0
        var bottomRowMargin = 0
        var rows = 0
        // Sizes are applied with COMPLEX_UNIT_PX, so they are raw pixels and are not scaled by
        // screen density: 36 px for header text, 48 px for data rows.
        val textSize = 48
        val smallTextSize = 36
        // The root view serves two roles: it supplies the context for new views, and it is the
        // search root that the click handlers use to find other cells of a row by id.
        val view1 = m_TableLayoutRoom!!.rootView
        val m_mlist = GroupManager.getAGroupList()
        println("...................................................................................................:")
        println(m_mlist)
        rows = m_mlist.size
            // Clearing first makes each call replace the table instead of appending a second copy
            // of every row.
            m_TableLayoutRoom?.removeAllViews()
        val m_sd: Int = Resources.getSystem().displayMetrics.widthPixels
        // row -1 is the header row
        for (i in -1 until rows) {
            run {
                // Placeholder so row is never null; the header branch reads none of its fields,
                // and data rows overwrite it with the real list entry.
                var row = AGroup(i + 1, "group_name" + i, i + 1, "owner_name" + (i + 1), i + 1, i + 1)
                if (i > -1) {
                    row = m_mlist[i]
                } else {
                    val textSpacer = TextView(view1.getContext())
                    textSpacer.setText("")
                }

                // Data columns
                val tv1 = TextView(view1.getContext())
                // Column k of a room row gets id k*1000 + 1 + i, so the header's cells end in 000
                // and data row i ends in i + 1; for example, row 0 has ids 1001 through 7001. Ids
                // stay distinct across columns only while there are fewer than 1000 rooms.
                tv1.setId(1000 + 1 + i)
                if (i == -1) {
                    tv1.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv1.setPadding(5, 5, 0, 5)
                    tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
                } else {
                    tv1.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv1.setPadding(5, 5, 0, 5)
                    tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                }
                tv1.setPadding(5, 0, 0, 5)
                tv1.setGravity(Gravity.LEFT)
                // Padding is set several times here; only this last call, (5, 15, 0, 15), takes
                // effect.
                tv1.setPadding(5, 15, 0, 15)
                if (i == -1) {
                    tv1.setText("\u623f\u53f7")
                    tv1.setBackgroundColor(Color.parseColor("#f7f7f7"))
                } else {
                    tv1.setBackgroundColor(Color.parseColor("#ffffff"))
                    tv1.setTextColor(Color.parseColor("#000000"))
                    var str_x: String = row.group_id.toString()

                    try {
                        // Ids of 14 or more characters are cut to their first 14. Shorter ones
                        // make substring throw, and str_x keeps the full text, so an id such as
                        // 12345 is shown unchanged.
                        str_x = str_x.substring(0, 14)
                    } catch (e: Exception) {
                        println(str_x)
                        str_x == row.group_id.toString()
                    }
                    tv1.setText(str_x)
                }

                // Visible room columns take 10%, 40%, 15%, 15% and 20% of the screen width, 100%
                // in total. On a 1080-pixel screen that is 108, 432, 162, 162 and 216 px.
                tv1.setWidth((m_sd * 0.1).toInt())


                val tv2 = TextView(view1.getContext())
                tv2.setId(2000 + 1 + i)
                if (i == -1) {
                    tv2.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv2.setPadding(5, 5, 0, 5)
                    tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
                } else {
                    tv2.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv2.setPadding(5, 0, 0, 5)
                    tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                }
                tv2.setGravity(Gravity.LEFT)
                tv2.setPadding(5, 15, 0, 15)
                if (i == -1) {
                    tv2.setText("\u623f\u95f4\u540d")
                    tv2.setBackgroundColor(Color.parseColor("#f0f0f0"))
                } else {
                    tv2.setBackgroundColor(Color.parseColor("#f8f8f8"))
                    tv2.setTextColor(Color.parseColor("#000000"))
                    tv2.setText(row.group_name)
                }

                tv2.setWidth((m_sd * 0.4).toInt())


                val tv3 = TextView(view1.getContext())
                tv3.setId(3000 + 1 + i)
                if (i == -1) {
                    tv3.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv3.setPadding(5, 5, 0, 5)
                    tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
                } else {
                    tv3.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv3.setPadding(5, 5, 0, 5)
                    tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                }
                tv3.setPadding(5, 0, 0, 5)
                tv3.setGravity(Gravity.LEFT)
                tv3.setPadding(5, 15, 0, 15)
                if (i == -1) {
                    tv3.setText("")
                    tv3.setBackgroundColor(Color.parseColor("#f7f7f7"))
                } else {
                    tv3.setBackgroundColor(Color.parseColor("#ffffff"))
                    tv3.setTextColor(Color.parseColor("#D0051BB3"))
                    // This hidden column holds the owner's user id; f_clickLeaveRoom reads it by
                    // id to stop an owner from leaving their own room.
                    tv3.setText(row.owner_id.toString())
                }

                // Zero width plus GONE keeps the cell and its text in the row for id lookups while
                // the table gives it no space.
                tv3.setWidth(0)
                tv3.setVisibility(View.GONE)

                val tv4 = TextView(view1.getContext())
                tv4.setId(4000 + 1 + i)
                if (i == -1) {
                    tv4.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv4.setPadding(5, 5, 0, 5)
                    tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
                } else {
                    tv4.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv4.setPadding(5, 5, 0, 5)
                    tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                }
                tv4.setPadding(5, 0, 0, 5)
                tv4.setGravity(Gravity.LEFT)
                tv4.setPadding(5, 15, 0, 15)
                if (i == -1) {
                    tv4.setText("\u623f\u4e3b")
                    tv4.setBackgroundColor(Color.parseColor("#f7f7f7"))
                } else {
                    tv4.setBackgroundColor(Color.parseColor("#ffffff"))
                    tv4.setTextColor(Color.parseColor("#D0051BB3"))
                    tv4.setText(row.group_owner_name)
                }

                // The owner-name column is hidden the same way, so only five columns show.
                tv4.setWidth(0)
                tv4.setVisibility(View.GONE)


                val tv5 = TextView(view1.getContext())
                tv5.setId(5000 + 1 + i)
                if (i == -1) {
                    tv5.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv5.setPadding(5, 5, 0, 5)
                    tv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
                } else {
                    tv5.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv5.setPadding(5, 5, 0, 5)
                    tv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                }
                tv5.setPadding(5, 0, 0, 5)
                tv5.setGravity(Gravity.LEFT)
                tv5.setPadding(5, 15, 0, 15)
                if (i == -1) {
                    tv5.setText("\u5c4b\u5185\u4eba\u6570")
                    tv5.setBackgroundColor(Color.parseColor("#f0f0f0"))
                } else {
                    tv5.setBackgroundColor(Color.parseColor("#f8f8f8"))
                    tv5.setTextColor(Color.parseColor("#000000"))
                    tv5.setText(row.mem_num.toString())
                }

                tv5.setWidth((m_sd * 0.15).toInt())

                val tv6 = TextView(view1.getContext())
                tv6.setId(6000 + 1 + i)
                if (i == -1) {
                    tv6.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv6.setPadding(5, 5, 0, 5)
                    tv6.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
                } else {
                    tv6.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv6.setPadding(5, 5, 0, 5)
                    tv6.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                }
                tv6.setPadding(5, 0, 0, 5)
                tv6.setGravity(Gravity.LEFT)
                tv6.setPadding(5, 15, 0, 15)
                if (i == -1) {
                    tv6.setText("\u8ba1\u65f6\u5668\u6570")
                    tv6.setBackgroundColor(Color.parseColor("#f0f0f0"))
                } else {
                    tv6.setBackgroundColor(Color.parseColor("#f8f8f8"))
                    tv6.setTextColor(Color.parseColor("#000000"))
                    tv6.setText(row.map_num.toString())
                }

                tv6.setWidth((m_sd * 0.15).toInt())

                val tv7 = TextView(view1.getContext())
                tv7.setId(7000 + 1 + i)
                if (i == -1) {
                    tv7.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv7.setPadding(5, 5, 0, 5)
                    tv7.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
                } else {
                    tv7.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                    tv7.setPadding(5, 5, 0, 5)
                    tv7.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                }
                tv7.setPadding(5, 0, 0, 5)
                tv7.setGravity(Gravity.LEFT)
                tv7.setPadding(5, 15, 0, 15)
                if (i == -1) {
                    tv7.setText("")
                    tv7.setBackgroundColor(Color.parseColor("#f0f0f0"))
                } else {
                    tv7.setBackgroundColor(Color.parseColor("#f8f8f8"))
                    tv7.setTextColor(Color.parseColor("#D0051BB3"))
                    // Only data rows get a click handler; the header's last cell is empty text
                    // with no listener.
                    tv7.setText("\u79bb\u5f00")
                    tv7.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // id of the group id column in the same row
                            val m_id = tv7.getId() - 6000
                            f_clickLeaveRoom(m_id, view1)
                        }
                    })
                }


                tv7.setWidth((m_sd * 0.2).toInt())


                var tr = TableRow(view1.getContext())
                // Row ids are i + 1, so the header row is 0 and data rows count from 1; the click
                // handlers don't use these ids.
                tr.setId(i + 1)
                val trParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT)
                trParams.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)
                tr.setPadding(0, 0, 0, 0)
                tr.setLayoutParams(trParams)
                tr.addView(tv1)
                tr.addView(tv2)
                tr.addView(tv3)
                tr.addView(tv4)
                tr.addView(tv5)
                tr.addView(tv6)
                tr.addView(tv7)
                m_TableLayoutRoom?.addView(
                    tr,
                    trParams
                )

                // Horizontal row separator
                // TableRow will be match the screen width
                if (i > -1) {
                    tr = TableRow(view1.getContext())
                    val trParamsSep = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
                    trParamsSep.setMargins(
                        leftRowMargin,
                        topRowMargin,
                        rightRowMargin,
                        bottomRowMargin
                    )
                    tr.setLayoutParams(trParamsSep)
                    val tvSep = TextView(view1.getContext())
                    val tvSepLay = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
                    tvSepLay.span = 3
                    tvSep.setLayoutParams(tvSepLay)
                    tvSep.setBackgroundColor(Color.parseColor("#d9d9d9"))
                    tvSep.setHeight(1)
                    tr.addView(tvSep)
                    m_TableLayoutRoom?.addView(tr, trParamsSep)
                }
            }
        }


    }

    /**
     * Same layout as the room table, with every column id scaled up tenfold to k*10000 + 1 + i.
     * Room ids stay below 10000 while there are fewer than 1000 rooms, so lookups from the shared
     * root don't mix the two tables. Data comes from GroupManager.getInvGroupList.
     */
    private fun loadDataToTableInv(){
        var leftRowMargin = 0
        var topRowMargin = 0
        var rightRowMargin = 0
        var bottomRowMargin = 0
        var rows = 0
        val textSize = 48
        val smallTextSize = 36
        val view1 = m_TableLayoutInv!!.rootView
        val m_mlist = GroupManager.getInvGroupList()
        rows = m_mlist.size

        // Cleared first so a rebuild after accepting an invitation drops the accepted row instead
        // of duplicating the list.
        m_TableLayoutInv?.removeAllViews()
        val m_sd: Int = Resources.getSystem().displayMetrics.widthPixels
        // row -1 is the header row
        for (i in -1 until rows) {
            var row = AGroup(i + 1, "group_name" + i, i + 1, "owner_name" + (i + 1), i + 1, i + 1)
            if (i > -1) {
                row = m_mlist[i]
            } else {
                val textSpacer = TextView(view1.getContext())
                textSpacer.setText("")
            }

            // Data columns
            val tv1 = TextView(view1.getContext())
            // For example, invitation row 0 gets ids 10001, 20001, up to 70001; f_click relies on
            // these offsets.
            tv1.setId(10000 + 1 + i)
            if (i == -1) {
                tv1.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv1.setPadding(5, 5, 0, 5)
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            } else {
                tv1.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv1.setPadding(5, 5, 0, 5)
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv1.setPadding(5, 0, 0, 5)
            tv1.setGravity(Gravity.LEFT)
            tv1.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv1.setText("\u623f\u53f7")
                tv1.setBackgroundColor(Color.parseColor("#f7f7f7"))
            } else {
                tv1.setBackgroundColor(Color.parseColor("#ffffff"))
                tv1.setTextColor(Color.parseColor("#000000"))
                var str_x: String = row.group_id.toString()
                try {
                    // Same 14-character cut as the room table. f_click reads this displayed text
                    // back as the group id.
                    str_x = str_x.substring(0, 14)
                } catch (e: Exception) {
                    println(str_x)
                    str_x == row.group_id.toString()
                }
                tv1.setText(str_x)
            }

            tv1.setWidth((m_sd * 0.1).toInt())


            val tv2 = TextView(view1.getContext())
            tv2.setId(20000 + 1 + i)
            if (i == -1) {
                tv2.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv2.setPadding(5, 5, 0, 5)
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            } else {
                tv2.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv2.setPadding(5, 0, 0, 5)
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv2.setGravity(Gravity.LEFT)
            tv2.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv2.setText("\u623f\u95f4\u540d")
                tv2.setBackgroundColor(Color.parseColor("#f0f0f0"))
            } else {
                tv2.setBackgroundColor(Color.parseColor("#f8f8f8"))
                tv2.setTextColor(Color.parseColor("#000000"))
                tv2.setText(row.group_name)
            }

            // Visible invitation columns take 10%, 25%, 15%, 15% and 35% of the screen width,
            // again 100% in total; the join cell gets the widest share.
            tv2.setWidth((m_sd * 0.25).toInt())


            val tv3 = TextView(view1.getContext())
            tv3.setId(30000 + 1 + i)
            if (i == -1) {
                tv3.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv3.setPadding(5, 5, 0, 5)
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            } else {
                tv3.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv3.setPadding(5, 5, 0, 5)
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv3.setPadding(5, 0, 0, 5)
            tv3.setGravity(Gravity.LEFT)
            tv3.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv3.setText("")
                tv3.setBackgroundColor(Color.parseColor("#f7f7f7"))
            } else {
                tv3.setBackgroundColor(Color.parseColor("#ffffff"))
                tv3.setTextColor(Color.parseColor("#D0051BB3"))
                tv3.setText(row.owner_id.toString())
                tv3.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val i = tv3.getId() + 6000
                    }
                })
            }

            tv3.setWidth(0)
            // As in the room table, the owner-id column stays in the row but takes no space.
            tv3.setVisibility(View.GONE)

            val tv4 = TextView(view1.getContext())
            tv4.setId(40000 + 1 + i)
            if (i == -1) {
                tv4.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv4.setPadding(5, 5, 0, 5)
                tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            } else {
                tv4.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv4.setPadding(5, 5, 0, 5)
                tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv4.setPadding(5, 0, 0, 5)
            tv4.setGravity(Gravity.LEFT)
            tv4.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv4.setText("\u623f\u4e3b")
                tv4.setBackgroundColor(Color.parseColor("#f7f7f7"))
            } else {
                tv4.setBackgroundColor(Color.parseColor("#ffffff"))
                tv4.setTextColor(Color.parseColor("#D0051BB3"))
                tv4.setText(row.group_owner_name)
            }

            tv4.setWidth(0)
            // The owner-name column is hidden too, leaving five visible columns.
            tv4.setVisibility(View.GONE)


            val tv5 = TextView(view1.getContext())
            tv5.setId(50000 + 1 + i)
            if (i == -1) {
                tv5.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv5.setPadding(5, 5, 0, 5)
                tv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            } else {
                tv5.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv5.setPadding(5, 5, 0, 5)
                tv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv5.setPadding(5, 0, 0, 5)
            tv5.setGravity(Gravity.LEFT)
            tv5.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv5.setText("\u5c4b\u5185\u4eba\u6570")
                tv5.setBackgroundColor(Color.parseColor("#f0f0f0"))
            } else {
                tv5.setBackgroundColor(Color.parseColor("#f8f8f8"))
                tv5.setTextColor(Color.parseColor("#000000"))
                tv5.setText(row.mem_num.toString())
            }

            tv5.setWidth((m_sd * 0.15).toInt())

            val tv6 = TextView(view1.getContext())
            tv6.setId(60000 + 1 + i)
            if (i == -1) {
                tv6.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv6.setPadding(5, 5, 0, 5)
                tv6.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            } else {
                tv6.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv6.setPadding(5, 5, 0, 5)
                tv6.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv6.setPadding(5, 0, 0, 5)
            tv6.setGravity(Gravity.LEFT)
            tv6.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv6.setText("\u8ba1\u65f6\u5668\u6570")
                tv6.setBackgroundColor(Color.parseColor("#f0f0f0"))
            } else {
                tv6.setBackgroundColor(Color.parseColor("#f8f8f8"))
                tv6.setTextColor(Color.parseColor("#000000"))
                tv6.setText(row.map_num.toString())
            }

            tv6.setWidth((m_sd * 0.15).toInt())

            val tv7 = TextView(view1.getContext())
            tv7.setId(70000 + 1 + i)
            if (i == -1) {
                tv7.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv7.setPadding(5, 5, 0, 5)
                tv7.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            } else {
                tv7.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT))
                tv7.setPadding(5, 5, 0, 5)
                tv7.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv7.setPadding(5, 0, 0, 5)
            tv7.setGravity(Gravity.LEFT)
            tv7.setPadding(5, 15, 0, 15)
            if (i == -1) {
                tv7.setText("")
                tv7.setBackgroundColor(Color.parseColor("#f0f0f0"))
            } else {
                // The join cell alone has a colored background, which marks it as the clickable
                // action in each invitation row.
                tv7.setBackgroundColor(Color.parseColor("#00a294"))
                tv7.setTextColor(Color.parseColor("#D0051BB3"))
                tv7.setText("\u70b9\u51fb\u52a0\u5165")
                tv7.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // id of the group id column in the same row
                        val m_id = tv7.getId() - 60000
                        f_click(m_id, view1)
                    }
                })
            }


            tv7.setWidth((m_sd * 0.35).toInt())


            var tr = TableRow(view1.getContext())
            // As in the room table, the header row gets id 0 and data rows count from 1.
            tr.setId(i + 1)
            val trParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT)
            trParams.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)
            tr.setPadding(0, 0, 0, 0)
            tr.setLayoutParams(trParams)
            tr.addView(tv1)
            tr.addView(tv2)
            tr.addView(tv3)
            tr.addView(tv4)
            tr.addView(tv5)
            tr.addView(tv6)
            tr.addView(tv7)
            m_TableLayoutInv?.addView(tr, trParams)

            // Horizontal row separator
            // TableRow will be match the screen width
            if (i > -1) {
                tr = TableRow(view1.getContext())
                val trParamsSep =
                    TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
                trParamsSep.setMargins(
                    leftRowMargin,
                    topRowMargin,
                    rightRowMargin,
                    bottomRowMargin
                )
                tr.setLayoutParams(trParamsSep)
                val tvSep = TextView(view1.getContext())
                val tvSepLay =
                    TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
                tvSepLay.span = 3
                tvSep.setLayoutParams(tvSepLay)
                tvSep.setBackgroundColor(Color.parseColor("#d9d9d9"))
                tvSep.setHeight(1)
                tr.addView(tvSep)
                m_TableLayoutInv?.addView(tr, trParamsSep)
            }
        }


    }



    /**
     * mId is the id of the row's group-id cell, 1000 + 1 + i. Adding 2000 reaches the hidden owner
     * cell at 3000 + 1 + i; for example, 1001 + 2000 = 3001 for row 0.
     */
    private fun f_clickLeaveRoom(mId: Int,  view:View){
        val tv=view.findViewById<TextView>(mId)
        // The group id is taken from the displayed text, so it is the id after the 14-character
        // cut.
        val m_GID=tv.text.toString()
        // The row's hidden owner column holds the room's owner.
        if (view.findViewById<TextView>(mId + 2000).text.toString()==UserManager.m_user.user_id.toString()){
            // An owner gets an information dialog and the method returns before any confirmation
            // or server call.
            f_showalert(view.context,"\u81ea\u5df1\u662f\u623f\u4e3b\uff0c\u4e0d\u80fd\u79bb\u5f00\u3002","\u79bb\u5f00")
            return
        }
        var OkBMsg="\u79bb\u5f00"
        var CBMsg="\u53d6\u6d88"
        var sTitle="\u79bb\u5f00\u623f\u95f4"
        var sMsg="\u79bb\u5f00\u623f\u95f4\uff0c\u5c06\u4e0d\u5728\u540c\u6b65\u623f\u95f4\u5185\u8ba1\u65f6\u5668\u65b0\u589e\u548c\u66f4\u65b0,\u5e76\u4e14\u4f1a\u5220\u9664\u6240\u6709\u5c5e\u4e8e\u623f\u95f4\u7684\u8ba1\u65f6\u5668\u3002"
        // The actual leave request is sent only from the confirmation dialog's positive button,
        // inside f_confirmLeaveRoom.
        f_confirmLeaveRoom(sMsg,view,OkBMsg, CBMsg,sTitle,m_GID)
    }
    /**
     * mId is the id of the invitation row's group-id cell, 10000 + 1 + i. Adding 10000 reaches the
     * room-name cell at 20000 + 1 + i; for example, 10001 + 10000 = 20001.
     */
    private fun f_click(mId: Int,  view:View) {
        val tv = view.findViewById<TextView>(mId)
        val tv_gname = view.findViewById<TextView>(mId + 10000)

        val m_GID = tv.text.toString()
        val m_GName = tv_gname.text.toString()
        // Reset before AgreeInv so that the wait below ends only when this request completes.
        GroupManager.m_CSRuning = 0
        GroupManager.AgreeInv(m_GID, m_GName)
        GroupManager.m_lifecycleScope.launch {
            // wait, with the screen live, until the server request reports completion
            while(GroupManager.m_CSRuning < 2) {
                delay(50)
            }
            // After acceptance succeeds, the invitation is removed from the local table by group
            // id. The id text is joined into the SQL unquoted.
            var str_x = "DELETE FROM " + AGroupDBContract.Entries.TABLE_NAME_TMP_GROUPINV + " WHERE " + AGroupDBContract.Entries.COLUMN_GROUP_ID + "=" + m_GID
            GroupManager.m_groupDBHelper.exeSql(str_x)
            // The invitation table is rebuilt from GroupManager's current list without a new
            // server fetch. The room list is then fetched again, which resets the same flag and
            // waits a second time.
            loadDataToTableInv()
            loadRoomDataFromserver()
        }
    }

    /**
     * setCancelable(false) means a tap outside or the back key won't close the dialog, so OK is
     * the only way out. When no title is given, the default title text is used.
     */
    fun f_showalert(mcontext: Context, msg:String,s_title:String="\u8f93\u5165\u68c0\u67e5\u7ed3\u679c"){
        var dialogBuilder= AlertDialog.Builder(mcontext)
        dialogBuilder.setMessage(msg).setCancelable(false).setNegativeButton("OK",object  :DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.cancel()
            }

        })
        var alert=dialogBuilder.create()
        alert.setTitle(s_title)
        alert.show()
    }
    /**
     * Shows a confirmation dialog and returns immediately: show() doesn't wait for the user, and
     * bl_re is never changed, so the result is always 0. The leave request happens later, in the
     * positive-button callback.
     */
    fun f_confirmLeaveRoom(msg:String, view:View, OkBMsg:String, CBMsg:String,sTitle:String,m_GID:String):Int{
        var dialogBuilder= AlertDialog.Builder(view.context)
        var bl_re=0;
        dialogBuilder.setMessage(msg).setTitle(sTitle)
            .setCancelable(false).setPositiveButton(OkBMsg) { dialog, which ->
                GroupManager.m_CSRuning = 0
                GroupManager.leaveRoom(m_GID)
                // busy-wait until the server request reports completion
                while(GroupManager.m_CSRuning < 2) {
                    continue
                }
                // The room table is redrawn from GroupManager.getAGroupList as it stands after
                // leaveRoom, without a separate fetch from the server.
                loadDataToTableRoom()

            }
            .setNegativeButton(CBMsg){ dialog, which -> dialog.cancel() }

        var alert =dialogBuilder.create()
        alert.show()
        // Always 0, because bl_re is never assigned after its declaration.
        return bl_re

    }

}
