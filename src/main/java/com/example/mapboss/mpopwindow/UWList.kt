/*
 * Shows a full-screen-width popup with two member tables read through GroupManager: one from
 * getOWListFromDB and one from getUWListFromDB, where each row of the second has accept and
 * decline cells. The constructor inflates the layout, binds the views and fills both tables, then
 * dims the host activity's frame layout, which dismiss brightens again. Each table is built as a
 * header row plus, per list entry, one row and a one-pixel separator, and every row starts with a
 * hidden cell holding the user id. Pressing accept or decline finds that hidden cell through a
 * fixed id offset, deletes the user's entry with an SQL statement, calls GroupManager to approve
 * or disapprove, and rebuilds the second table.
 */
package com.example.mapboss.mpopwindow

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import com.example.mapboss.R
import com.example.mapboss.group.GroupManager
import com.example.mapboss.group.MemList
import com.example.mapboss.group.UWListDBContract

/**
 * btn_back and btn_inv share the caller's listener, so the caller tells them apart by view id; the
 * popup itself handles only the per-row accept and decline cells.
 */
class UWList(mContext: Activity, itemsOnClick: View.OnClickListener) : PopupWindow() {
    var view: View
    /**
     * m_CT and m_actx both hold the constructor's activity; dismiss uses m_actx to find the host
     * frame layout again.
     */
    var m_CT: Context
    var m_actx: Activity
    /**
     * These four are assigned in initControls, which the init block runs before anything reads
     * them.
     */
    lateinit var btn_back: Button
    lateinit var btn_inv: Button
    lateinit var m_TableLayoutInv: TableLayout
    lateinit var m_TableLayoutApp: TableLayout

    init {
        m_CT = mContext
        m_actx = mContext
        // The layout is inflated with a null parent, so the root's XML layout attributes are not
        // applied; the width and height set below decide the popup's size.
        view = LayoutInflater.from(mContext).inflate(R.layout.pwd_uwlist, null)
        initControls(view)
        btn_back.setOnClickListener(itemsOnClick)
        btn_inv.setOnClickListener(itemsOnClick)
        isOutsideTouchable = false
        this.contentView = view
        // This is the screen width in pixels from the system display metrics, e.g. 1080 on a
        // 1080-pixel-wide screen.
        val d = Resources.getSystem().displayMetrics.widthPixels
        this.height = ViewGroup.LayoutParams.MATCH_PARENT
        this.width = d
        // findViewById returns null when act_allmap is not in the current activity, and casting
        // null to the non-null FrameLayout throws, so the catch falls back to act_selmap and the
        // popup works over either host screen.
        val m_flayout = try {
            mContext.findViewById(R.id.act_allmap) as FrameLayout
        } catch (e: Exception) {
            mContext.findViewById(R.id.act_selmap) as FrameLayout
        }
        // At alpha 0.05 the host layout is nearly invisible behind the popup; only dismiss sets it
        // back to 1.0, so the popup must be closed through dismiss to restore the screen.
        m_flayout.alpha = 0.05f
        // Being focusable lets the popup take key events such as back, which closes it through
        // dismiss.
        this.isFocusable = true
    }

    /**
     * This must run before init attaches the click listeners, because it assigns the lateinit
     * buttons; it also fills both tables, so each popup shows the lists as they were read when it
     * was created.
     */
    private fun initControls(view: View) {
        btn_back = view.findViewById(R.id.btn_uwlsit_goback)
        btn_inv = view.findViewById(R.id.btn_uwlsit_inv)
        m_TableLayoutApp = view.findViewById(R.id.tab_uwlist_app)
        m_TableLayoutInv = view.findViewById(R.id.tab_uwlist_inv)
        loadInvDatatoTable()
        loadAppDatatoTable()
    }

    // restore the background alpha of the host layout before closing
    override fun dismiss() {
        // This repeats init's act_allmap then act_selmap lookup, so it restores the same layout
        // that was dimmed.
        val m_flayout = try {
            m_actx.findViewById(R.id.act_allmap) as FrameLayout
        } catch (e: Exception) {
            m_actx.findViewById(R.id.act_selmap) as FrameLayout
        }
        m_flayout.alpha = 1.0f
        super.dismiss()
    }
    /**
     * Rebuilds the first table from GroupManager.getOWListFromDB with three cells per row: a
     * hidden CheckBox holding the user id, user_name at 40% of the screen width and user_nname at
     * 60%.
     */
    private fun loadInvDatatoTable(){

        val leftRowMargin = 0
        val topRowMargin = 0
        val rightRowMargin = 0
        val bottomRowMargin = 0
        val textSize = 40F
        val smallTextSize = 36F
        // rootView is the popup's inflated root; here it only supplies the context for creating
        // cells.
        val view = m_TableLayoutInv.rootView

        val m_mlist: ArrayList<MemList> = GroupManager.getOWListFromDB()
        val rows = m_mlist.size
        // Clearing first means a repeated call replaces the rows instead of appending a second
        // copy.
        m_TableLayoutInv?.removeAllViews()
        println("...计时服务数($rows)")
        // The row count is both logged and shown as a toast on every build.
        Toast.makeText(view.context, "...计时服务数($rows)",Toast.LENGTH_SHORT).show()
        // outer for loop
        val m_sd = Resources.getSystem().displayMetrics.widthPixels
        // Index -1 builds the header row and indices 0 to rows-1 map to list entries, so an empty
        // list yields just the header; ids add i+1, giving the header offset 0 and entry k offset
        // k+1.
        for (i in -1 until rows) {
            // This placeholder is used only on the header pass, whose cells show fixed labels, so
            // its fields never appear.
            var row = MemList(i+1, "user_name"+i, "user_nname"+(i+1))
            if (i>-1) {row = m_mlist[i]
            } else{
                val textSpacer = TextView(view.context)
                textSpacer.text = ""
            }
            val tv = CheckBox(view.context)
            // The 19000, 11000 and 12000 bases keep this table's ids apart from the second table's
            // 1000–9999 ranges while each list has fewer than 1000 entries.
            tv.id = 19000 + i+1
            if (i>-1) {  // user id
                tv.text = row.user_id.toString()
            }
            // The cell is hidden and zero-width; it only carries the user id and its id for
            // lookups.
            tv.visibility = (View.GONE)
            tv.width =0

            val tv1 = TextView(view.context)
            tv1.id = 11000 + i+1
            if (i==-1){
                tv1.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT)
                tv1.setPadding(5,5,0,5)

                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            } else  {
                tv1.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT)
                tv1.setPadding(5,5,0,5)
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            // Each setPadding call replaces the previous one, so the call below, 5 left with 15
            // top and bottom, is the padding that applies.
            tv1.setPadding(5,0,0,5)

            tv1.setGravity(Gravity.LEFT)
            tv1.setPadding(5,15,0,15)

            if (i == -1) {  // title
                tv1.text = "用户编号"
                tv1.setBackgroundColor(Color.parseColor("#f7f7f7"))
            } else {
                tv1.setBackgroundColor(Color.parseColor("#ffffff"))
                tv1.setTextColor(Color.parseColor("#000000"))
                var str_x = row.user_name
                // substring(0, 14) throws for names shorter than 14 characters, and the exception
                // leaves str_x as the full name; so a 20-character name shows its first 14 and a
                // 9-character name shows whole.
                try {
                    str_x = str_x.substring(0, 14)
                }catch (e: Exception) {
                    println(str_x)
                    str_x == row.user_name
                }

                tv1.text = str_x  // from DB
            }

            // On a 1080-pixel screen this is 432 pixels and tv2 gets 648, which together fill the
            // width.
            tv1.width =(m_sd*0.4).toInt()

            val tv2 = TextView(view.context)
            tv2.id = 12000 + i+1
            if (i==-1){
                tv2.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT)
                tv2.setPadding(5,5,0,5)

                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            }else{
                tv2.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT)
                tv2.setPadding(5,0,0,5)
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }

            tv2.setGravity(Gravity.LEFT)
            tv2.setPadding(5,15,0,15)
            if (i == -1) {
                tv2.text = "用户名"  // title
                tv2.setBackgroundColor(Color.parseColor("#f0f0f0"))  // zbra f0
            } else {
                tv2.setBackgroundColor(Color.parseColor("#f8f8f8"))  // zbra f8
                tv2.setTextColor(Color.parseColor("#000000"))
                tv2.text = row.user_nname  // from DB
            }

            tv2.width =(m_sd*0.6).toInt()

            // add the textview to the row, with following last param
            val tr = TableRow(view.context)
            // The row id is 0 for the header and k+1 for entry k; the second table reuses the same
            // row ids.
            tr.id = i+1
            val trParams = TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT)
            trParams.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)

            tr.setPadding(0,0,0,0)
            tr.layoutParams = trParams
            tr.addView(tv)
            tr.addView(tv1)
            tr.addView(tv2)
            m_TableLayoutInv?.addView(tr,trParams)
            // Separators follow data rows only, so the header sits directly above the first entry.
            if (i>-1) {
                val trSep = TableRow(view.context)
                val trParamsSep = TableLayout.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT)
                trParamsSep.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)

                trSep.layoutParams = trParamsSep
                val tvSep = TextView(view.context)
                val tvSepLay = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT)
                // Span 3 stretches the one-pixel line across all three columns.
                tvSepLay.span = 3
                tvSep.layoutParams = tvSepLay
                tvSep.setBackgroundColor(Color.parseColor("#d9d9d9"))
                tvSep.height =1
                trSep.addView(tvSep)
                m_TableLayoutInv?.addView(trSep,trParamsSep)
            }
        } // outer for loop
    }
    /**
     * Same row-building scheme as the first table, but reading from getUWListFromDB with five
     * cells: the hidden user id (9000+), user_name at 35%, user_nname at 25%, and accept and
     * decline cells at 20% each, e.g. 378, 270, 216 and 216 on a 1080-pixel screen. It runs again
     * after each accept or decline.
     */
    private fun loadAppDatatoTable(){
        val leftRowMargin = 0
        val topRowMargin = 0
        val rightRowMargin = 0
        val bottomRowMargin = 0
        val textSize = 40F
        val smallTextSize = 36F
        // The click lambdas below capture this root view, and f_click and f_clickdisa search it
        // for the hidden id cell.
        val view = m_TableLayoutApp.rootView
        val m_mlist: ArrayList<MemList> = GroupManager.getUWListFromDB()
        val rows = m_mlist.size
        m_TableLayoutApp?.removeAllViews()
        println("...计时服务数($rows)")
        Toast.makeText(view.context, "...计时服务数($rows)",Toast.LENGTH_SHORT).show()
        // outer for loop
        val m_sd = Resources.getSystem().displayMetrics.widthPixels
        for (i in -1 until rows) {
            var row = MemList(i+1, "user_name"+i, "user_nname"+(i+1))
            if (i>-1) {row = m_mlist[i]
            } else{
                val textSpacer = TextView(view.context)
                textSpacer.text = ""
            }
            val tv = TextView(view.context)
            // 9000+i+1 is the id that the accept and decline cells compute to reach this row's
            // user id.
            tv.id = 9000 + i+1
            if (i>-1) {  // user id
                tv.text = row.user_id.toString()
            }
            tv.visibility = (View.GONE)
            tv.width =0

            val tv1 = TextView(view.context)
            tv1.id = 1000 + i+1
            if (i==-1){
                tv1.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT)
                tv1.setPadding(5,5,0,5)

                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            }else  {
                tv1.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT)
                tv1.setPadding(5,5,0,5)
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            tv1.setPadding(5,0,0,5)

            tv1.setGravity(Gravity.LEFT)
            tv1.setPadding(5,15,0,15)

            // The header row gives the accept and decline columns a blank label and leaves them
            // without listeners.
            if (i == -1) {  // title
                tv1.text = "用户编号"
                tv1.setBackgroundColor(Color.parseColor("#f7f7f7"))
            } else {
                tv1.setBackgroundColor(Color.parseColor("#ffffff"))
                tv1.setTextColor(Color.parseColor("#000000"))
                var str_x = row.user_name
                try {
                    str_x = str_x.substring(0, 14)
                }catch (e: Exception) {
                    println(str_x)
                    str_x == row.user_name
                }

                tv1.text = str_x  // from DB
            }

            tv1.width =(m_sd*0.35).toInt()

            val tv2 = TextView(view.context)
            tv2.id = 2000 + i+1
            if (i==-1){
                tv2.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT)
                tv2.setPadding(5,5,0,5)

                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            }else{
                tv2.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT)
                tv2.setPadding(5,0,0,5)
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }

            tv2.setGravity(Gravity.LEFT)
            tv2.setPadding(5,15,0,15)
            if (i == -1) {
                tv2.text = "用户名"  // title
                tv2.setBackgroundColor(Color.parseColor("#f0f0f0"))  // zbra f0
            } else {
                tv2.setBackgroundColor(Color.parseColor("#f8f8f8"))  // zbra f8
                tv2.setTextColor(Color.parseColor("#000000"))
                tv2.text = row.user_nname  // from DB
            }

            tv2.width =(m_sd*0.25).toInt()
            val tv3 = TextView(view.context)
            tv3.id = 3000 + i+1
            if (i==-1){
                tv3.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT)
                tv3.setPadding(5,5,0,5)

                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            } else {
                tv3.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT)
                tv3.setPadding(5,5,0,5)
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            tv3.setPadding(5,0,0,5)

            tv3.setGravity(Gravity.LEFT)
            tv3.setPadding(5,15,0,15)
            if (i == -1) {
                tv3.text = " "  // title
                tv3.setBackgroundColor(Color.parseColor("#f7f7f7"))
            } else {
                tv3.setBackgroundColor(Color.parseColor("#ffffff"))
                tv3.setTextColor(Color.parseColor("#D0051BB3"))
                tv3.text = "同意"
                // For entry i=2 this cell's id is 3003, and 3003+6000 gives 9003, the hidden id
                // cell of the same row.
                tv3.setOnClickListener(){
                        // id of the hidden user id cell in the same row
                        val m_id = tv3.getId() + 6000
                        f_click(m_id, view)
                }
            }

            tv3.width =(m_sd*0.20).toInt()

            val tv4 = TextView(view.context)
            tv4.id = 4000 + i+1
            if (i==-1){
                tv4.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT)
                tv4.setPadding(5,5,0,5)

                tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            } else {
                tv4.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT)
                tv4.setPadding(5,5,0,5)
                tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            tv4.setPadding(5,0,0,5)

            tv4.setGravity(Gravity.LEFT)
            tv4.setPadding(5,15,0,15)
            if (i == -1) {
                tv4.text = " "  // title
                tv4.setBackgroundColor(Color.parseColor("#f0f0f0"))
            } else {
                tv4.setBackgroundColor(Color.parseColor("#f8f8f8"))
                tv4.setTextColor(Color.parseColor("#D0051BB3"))
                tv4.text = "不同意"
                // For entry i=2 this cell's id is 4003, and 4003+5000 also gives 9003, so both
                // action cells resolve to the same user id.
                tv4.setOnClickListener(){
                    // id of the hidden user id cell in the same row
                    var m_id = tv4.getId() + 5000
                    f_clickdisa(m_id, view)
                }
            }

            tv4.width =(m_sd*0.2).toInt()

            // add the textview to the row, with following last param
            val tr = TableRow(view.context)
            tr.id = i+1
            val trParams = TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT)
            trParams.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)

            tr.setPadding(0,0,0,0)
            tr.layoutParams = trParams
            tr.addView(tv)
            tr.addView(tv1)
            tr.addView(tv2)
            tr.addView(tv3)
            tr.addView(tv4)
            m_TableLayoutApp?.addView(tr,trParams)
            if (i>-1) {
                val trSep = TableRow(view.context)
                val trParamsSep = TableLayout.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT)
                trParamsSep.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)

                trSep.layoutParams = trParamsSep
                val tvSep = TextView(view.context)
                val tvSepLay = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT)
                // Span 5 covers all five columns of this table.
                tvSepLay.span = 5
                tvSep.layoutParams = tvSepLay
                tvSep.setBackgroundColor(Color.parseColor("#d9d9d9"))
                tvSep.height =1
                trSep.addView(tvSep)
                m_TableLayoutApp?.addView(trSep,trParamsSep)
            }
        } // outer for loop
    }
    /**
     * Reads the user id text from the hidden cell, deletes that user's row from the table named by
     * TABLE_NAME_TMP_UWList with the id placed directly in the SQL, calls GroupManager.approveUW,
     * and then rebuilds the table, which recreates every cell and listener.
     */
    private fun f_click(mId: Int, view: View) {
        val tv = view.findViewById<TextView>(mId)
        // The text is the string form of the integer user_id set in loadAppDatatoTable, so it goes
        // into the WHERE clause unquoted.
        val m_UID = tv.text.toString()
        val str_x = "DELETE FROM ${UWListDBContract.UWEntries.TABLE_NAME_TMP_UWList} WHERE " +
                "${UWListDBContract.UWEntries.COLUMN_USER_ID}=$m_UID"
        GroupManager.m_groupDBHelper.exeSql(str_x)
        GroupManager.approveUW(m_UID)
        // Rebuilding rereads getUWListFromDB, so the rows and their id offsets come from the list
        // as it stands after the delete.
        loadAppDatatoTable()
    }
    /**
     * Follows the same steps as f_click but calls GroupManager.disapproveUW; the same delete runs
     * in both cases, so the user's row is removed from that table whichever cell was pressed.
     */
    private fun f_clickdisa(mId: Int, view: View) {
        val tv = view.findViewById<TextView>(mId)
        val m_UID = tv.text.toString()
        val str_x = "DELETE FROM ${UWListDBContract.UWEntries.TABLE_NAME_TMP_UWList}" +
                " WHERE ${UWListDBContract.UWEntries.COLUMN_USER_ID}=$m_UID"
        GroupManager.m_groupDBHelper.exeSql(str_x)
        GroupManager.disapproveUW(m_UID)
        loadAppDatatoTable()
    }
}
