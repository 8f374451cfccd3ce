/*
 * Shows a full-screen popup where the user searches for other users on the server and invites them
 * from a table built in code. The constructor inflates the layout, dims the activity's map frame
 * and builds a header-only table. searUser starts a server search, and f_click starts an
 * invitation for one row. Both reset the shared GroupManager.m_CSRuning status to 0, then a
 * coroutine on the given lifecycle scope polls it until it reaches 2 or more. A value of 2 is
 * reported as a connection error; on success the table is rebuilt from GroupManager.getSUFromDB by
 * loadAppDatatoTable.
 */
package com.example.mapboss.mpopwindow

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.example.mapboss.R
import com.example.mapboss.group.GroupManager
import com.example.mapboss.group.InvUserDBContract
import com.example.mapboss.group.MemList

/**
 * itemsOnClick receives the clicks of both the back and search buttons, so the caller decides what
 * each does. plifecycleScope runs the polling coroutines of searUser and f_click.
 */
class InvUser(mContext: Activity, itemsOnClick: View.OnClickListener?,plifecycleScope:LifecycleCoroutineScope) :
    PopupWindow() {
    /**
     * m_CT and m_actx both hold the same activity: m_CT is used as the dialog context, and m_actx
     * is used by dismiss to find the map frame again.
     */
    var m_CT: Context
    var m_actx: Activity
    var view:View
    var m_lifecycle : LifecycleCoroutineScope
    /**
     * Cleared and refilled on every table build, so it holds only the rows of the latest load.
     */
    lateinit var m_TableLayoutApp : TableLayout
    lateinit var btn_search: Button
    lateinit var btn_back: Button
    lateinit var edt_search: EditText
    lateinit var pbBar_search: ProgressBar

    init {
        m_CT = mContext
        m_actx = mContext
        val inflater = LayoutInflater.from(mContext)
        view = inflater.inflate(R.layout.pwd_invuser, null)
        m_lifecycle =plifecycleScope
        // Must run before the two listener calls below, because it assigns the lateinit button
        // fields; using them earlier would throw.
        this.initControls(view)
        btn_back.setOnClickListener(itemsOnClick)
        btn_search.setOnClickListener(itemsOnClick)
        this.isOutsideTouchable = false

        // 设置View
        this.contentView = view
        // 设置弹出窗体的高
        val d = Resources.getSystem().getDisplayMetrics().widthPixels
        // The height fills the parent, while the width is the full screen width in pixels, read
        // from the system display metrics above.
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT)
        // 设置弹出窗体的宽
        this.width = d
        var m_flayout  : FrameLayout
        // The popup can open over either of two activity layouts; if the lookup of act_allmap
        // throws, act_selmap is used instead.
        try {
            m_flayout= mContext.findViewById<FrameLayout>(R.id.act_allmap)
        }catch (ex : Exception) {
                m_flayout= mContext.findViewById<FrameLayout>(R.id.act_selmap)
        }
        // Nearly hides the map behind the popup while it is open; dismiss sets this back to 1.
        m_flayout.alpha = 0.05F
        // Lets the popup take window focus, which the search EditText needs to receive typed
        // input.
        this.setFocusable(true)
    }
    /**
     * Repeats the constructor's two-id frame lookup so that the same frame gets its alpha restored
     * before the window closes.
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
    /**
     * The fields are assigned first because IniteDatatoTable reads m_TableLayoutApp.
     */
    private fun initControls(view: View) {
        btn_back=  view.findViewById(R.id.btn_invuser_back)
        btn_search=  view.findViewById(R.id.btn_invuser_search)
        edt_search=  view.findViewById(R.id.edt_invuser_name)
        pbBar_search=  view.findViewById(R.id.pbBar_invuser_progress)
        m_TableLayoutApp  = view.findViewById(R.id.tab_invuser_app)
        IniteDatatoTable()
    }

    /**
     * Builds only the header row. It runs at construction time, before any search result exists.
     */
    private fun IniteDatatoTable() {
        val leftRowMargin = 0
        val topRowMargin = 0
        val rightRowMargin = 0
        val bottomRowMargin = 0
        var rows = 0
        val textSize = 40
        val smallTextSize = 36
        val view: View = m_TableLayoutApp.rootView
        m_TableLayoutApp.removeAllViews()
        val m_sd = Resources.getSystem().getDisplayMetrics().widthPixels

        // 只生成表头行
        for (i in -1..rows - 1) {
            val row = MemList(i + 1,
                "user_name" + i,"user_nname" + (i + 1))
            val textSpacer = TextView(view.context)
            textSpacer.text = ""

            val tv = CheckBox(view.context)
            // Each column gets an id of base plus i: 9001, 1001, 2001 and 3001. The header, with i
            // = -1, therefore gets 9000, 1000, 2000 and 3000.
            tv.id = i + 9001
            if (i >-1) tv.text = row.user_id.toString()

            // This first column carries the user id for the row, kept invisible and zero-width.
            tv.visibility = View.GONE
            tv.width = 0

            val tv1 = TextView(view.context)
            tv1.id = i + 1001
            if (i == -1) {
                tv1.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
                tv1.setPadding(5, 5, 0, 5)
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            }
            tv1.setPadding(5, 0, 0, 5)
            tv1.gravity = Gravity.LEFT
            tv1.setPadding(5, 15, 0, 15)
            if (i == -1)   {tv1.text = "用户编号"
                tv1.setBackgroundColor(Color.parseColor("#f7f7f7"))
            }
            // The visible columns take 40%, 40% and 20% of the screen width. On a 1080-pixel
            // screen that is 432, 432 and 216 pixels.
            tv1.width = m_sd.times(0.4).toInt()
            val tv2= TextView(view.context)
            tv2.id = i + 2001
            if (i == -1) {
                tv2.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
                tv2.setPadding(5, 5, 0, 5)
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            }
            tv2.gravity = Gravity.LEFT
            tv2.setPadding(5, 15, 0, 15)
            if (i == -1)   {tv2.text = "用户名"
                tv2.setBackgroundColor(Color.parseColor("#f0f0f0"))
            }
            tv2.width = m_sd.times(0.4).toInt()
            val tv3 = TextView(view.context)
            tv3.id = i + 3001
            if (i == -1) {
                tv3.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
                tv3.setPadding(5, 5, 0, 5)
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            }
            tv3.setPadding(5, 5, 0, 5)
            tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            tv3.setPadding(5, 0, 0, 5)
            tv3.gravity = Gravity.LEFT
            tv3.setPadding(5, 15, 0, 15)
            if (i == -1)   {tv3.text = " "
                tv3.setBackgroundColor(Color.parseColor("#f7f7f7"))
            }
            tv3.width = m_sd.times(0.2).toInt()
            val tr = TableRow(view.context)
            tr.id = i + 1

            // -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT.
            val trParams = TableLayout.LayoutParams( -1,  -1)
            trParams.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)
            tr.setPadding(0, 0, 0, 0)
            tr.layoutParams = trParams
            tr.addView(tv)
            tr.addView(tv1)
            tr.addView(tv2)
            tr.addView(tv3)
            m_TableLayoutApp.addView(tr, trParams)
            // Separators follow only data rows, so this branch is never entered here, because i
            // stays -1.
            if (i > -1) {
                val trSep = TableRow(view.context)
                val trParamsSep = TableLayout.LayoutParams( -1,  -2)
                trParamsSep.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)
                trSep.layoutParams = trParamsSep
                val tvSep = TextView(view.context)
                val tvSepLay = TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT
                )
                tvSepLay.span = 3
                tvSep.layoutParams = tvSepLay
                tvSep.setBackgroundColor(Color.parseColor("#d9d9d9"))
                tvSep.height = 1
                trSep.addView(tvSep)
                m_TableLayoutApp.addView(trSep, trParamsSep)
            }
        }
    }

    /**
     * Rebuilds the whole table from the users that GroupManager.getSUFromDB returns. The first row
     * is a header, and each data row gets a hidden id, a name, a second name, an invite cell and a
     * separator line.
     */
    fun loadAppDatatoTable() {
        val leftRowMargin = 0
        val topRowMargin = 0
        val rightRowMargin = 0
        val bottomRowMargin = 0
        var rows = 0
        val textSize = 40
        val smallTextSize = 36
        val view: View = m_TableLayoutApp.rootView
        val m_mlist =
            GroupManager.getSUFromDB()
        rows = m_mlist.size
        // When the list is empty, an alert is shown, but the table is still cleared and the header
        // row is still built below.
        if (rows == 0) {f_showalert(m_CT,"没有符合条件的用户","搜索朋友")}
        m_TableLayoutApp.removeAllViews()
        val s = "...计时服务数($rows)"
        println(s)
        Toast.makeText(view.context, "...计时服务数($rows)", Toast.LENGTH_SHORT).show()

        val m_sd = Resources.getSystem().getDisplayMetrics().widthPixels
        // i == -1 为表头行
        for (i in -1..rows - 1) {
            var row = MemList(i + 1,
                "user_name" + i,"user_nname" + (i + 1))
            // The placeholder MemList only serves the header pass; each data pass replaces it with
            // list entry i.
            if (i > -1) row =m_mlist[i]
            else {
                val textSpacer = TextView(view.context)
                textSpacer.text = ""
            }

            val tv = TextView(view.context)
            tv.id = i + 9001
            if (i >-1) tv.text = row.user_id.toString()

            tv.visibility = View.GONE
            tv.width = 0

            val tv1 = TextView(view.context)
            tv1.id = i + 1001
            if (i == -1) {
                tv1.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
                tv1.setPadding(5, 5, 0, 5)
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            } else {
                tv1.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
                tv1.setPadding(5, 5, 0, 5)
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv1.setPadding(5, 0, 0, 5)
            tv1.gravity = Gravity.LEFT
            tv1.setPadding(5, 15, 0, 15)
            if (i == -1)   {tv1.text = "用户编号"
                tv1.setBackgroundColor(Color.parseColor("#f7f7f7"))
            } else {tv1.setBackgroundColor(Color.parseColor("#ffffff"))
                tv1.setTextColor(Color.parseColor("#000000"))
                var str_x= row.user_name
                // Names longer than 14 characters are cut to their first 14. For shorter names
                // substring throws, so str_x keeps the full name.
                try{ str_x=str_x.substring(0,14)}catch(eX1 : Exception){println(str_x);str_x==row.user_name.toString()}
                tv1.text= str_x
            }
            tv1.width = m_sd.times(0.4).toInt()
            val tv2= TextView(view.context)
            tv2.id = i + 2001
            if (i == -1) {
                tv2.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
                tv2.setPadding(5, 5, 0, 5)
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            } else {
                tv2.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
                tv2.setPadding(5, 0, 0, 5)
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv2.gravity = Gravity.LEFT
            tv2.setPadding(5, 15, 0, 15)
            if (i == -1)   {tv2.text = "用户名"
                tv2.setBackgroundColor(Color.parseColor("#f0f0f0"))
            }else{tv2.setBackgroundColor(Color.parseColor("#f8f8f8"))
                tv2.setTextColor(Color.parseColor("#000000"))
                tv2.text= row.user_nname.toString()
            }
            tv2.width = m_sd.times(0.4).toInt()
            val tv3 = TextView(view.context)
            tv3.id = i + 3001
            if (i == -1) {
                tv3.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
                tv3.setPadding(5, 5, 0, 5)
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            } else {
                tv3.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
                tv3.setPadding(5, 5, 0, 5)
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv3.setPadding(5, 0, 0, 5)
            tv3.gravity = Gravity.LEFT
            tv3.setPadding(5, 15, 0, 15)
            if (i == -1)   {tv3.text = " "
                tv3.setBackgroundColor(Color.parseColor("#f7f7f7"))
            } else {tv3.setBackgroundColor(Color.parseColor("#ffffff"))
                tv3.setTextColor(Color.parseColor("#D0051BB3"))
                tv3.text= "邀请"
                // Tapping the invite cell of a data row sends an invitation for that row's user.
                // The header cell gets no listener.
                tv3.setOnClickListener {
                    // 对应同一行中隐藏的用户编号控件
                    val m_id=tv3.id+6000
                    // For the first data row (i = 0), tv3.id is 3001, so m_id is 9001, which is
                    // that row's hidden id view. The lookup returns the first view carrying that
                    // id, so this depends on no other view in the popup using the same number.
                    f_click(m_id,view)
                }
            }
            tv3.width = m_sd.times(0.2).toInt()
            val tr = TableRow(view.context)
            // The header row gets id 0, and data rows get 1 through rows.
            tr.id = i + 1
            val trParams = TableLayout.LayoutParams( -1,  -1)
            trParams.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)
            tr.setPadding(0, 0, 0, 0)
            tr.layoutParams = trParams
            tr.addView(tv)
            tr.addView(tv1)
            tr.addView(tv2)
            tr.addView(tv3)
            m_TableLayoutApp.addView(tr, trParams)
            if (i > -1) {
                val trSep = TableRow(view.context)
                val trParamsSep = TableLayout.LayoutParams( -1,  -2)
                trParamsSep.setMargins(leftRowMargin, topRowMargin, rightRowMargin, bottomRowMargin)
                trSep.layoutParams = trParamsSep
                val tvSep = TextView(view.context)
                val tvSepLay = TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT
                )
                // Spans the three visible columns and is 1 pixel tall, giving a thin grey line
                // between rows.
                tvSepLay.span = 3
                tvSep.layoutParams = tvSepLay
                tvSep.setBackgroundColor(Color.parseColor("#d9d9d9"))
                tvSep.height = 1
                trSep.addView(tvSep)
                m_TableLayoutApp.addView(trSep, trParamsSep)
            }
        }

    }
    /**
     * Sends the text of the search field to the server and refreshes the table once the request
     * finishes.
     */
    fun searUser(): Int {
        val str_code = edt_search.text.toString()
        // The status is reset before the request starts, so the poll below cannot see a completion
        // value left over from an earlier request.
        GroupManager.m_CSRuning = 0
        GroupManager.searchUserInServer(str_code)
        pbBar_search.setVisibility(android.view.View.VISIBLE)
        // 等待服务器请求结束
        var int_stat = GroupManager.m_CSRuning
        m_lifecycle.launch {
            while (int_stat < 2) {
                delay(50)
                int_stat = GroupManager.m_CSRuning
            }
            pbBar_search.setVisibility(android.view.View.GONE)
            // A value of exactly 2 means the request failed. Any higher value falls through to
            // reload the table.
            if (int_stat == 2) {
                f_showalert(m_CT,
                "连接服务器出错，请检查网络或者联系我们."
                ,"搜索朋友")
                return@launch
            }
            loadAppDatatoTable()
        }
        // Returns 1 right away, before the search has finished; the result only shows up through
        // the coroutine.
        return 1
    }
    /**
     * Sends an invitation for the user whose id is in the hidden view mId. view is the table's
     * root view, so the lookup searches the whole popup.
     */
    private fun f_click(mId : Int ,view : View): Int{
        var tv = view.findViewById<TextView>(mId)
        var m_UID=tv.text.toString()
        GroupManager.m_CSRuning = 0
        GroupManager.InvUser(m_UID)
        pbBar_search.setVisibility(android.view.View.VISIBLE)
        // 等待服务器请求结束
        var int_stat = GroupManager.m_CSRuning
        m_lifecycle.launch {
            while (int_stat < 2) {
                delay(50)
                int_stat = GroupManager.m_CSRuning
            }
            pbBar_search.setVisibility(android.view.View.GONE)
            if (int_stat == 2) {
                f_showalert(m_CT,
                    "连接服务器出错，请检查网络或者联系我们."
                    ,"搜索朋友")
                return@launch
            }
            // After a successful invitation, the user's row is removed from the temporary list
            // table, so the reload below no longer lists them.
            val str_x = "DELETE FROM " + InvUserDBContract.IUEntries.TABLE_NAME_TMP_IUList + " WHERE " +
                    InvUserDBContract.IUEntries.COLUMN_USER_ID + "=" + m_UID
            GroupManager.m_groupDBHelper.exeSql(str_x)
            loadAppDatatoTable()
        }
        return 1
    }
    /**
     * Shows a message in a modal dialog that only its OK button can close, because back and
     * outside taps are disabled. If no title is passed, s_title falls back to its default.
     */
    fun f_showalert(mcontext: Context, msg:String, s_title:String="输入检查结果"){
        var title_s=s_title
        var  m_msg = msg
        val dialogBuilder =  AlertDialog.Builder(mcontext)
        dialogBuilder.setMessage(m_msg)
            .setCancelable(false)
            .setNegativeButton("OK") {dialog, id -> dialog.cancel()
            }

        val alert = dialogBuilder.create()
        alert.setTitle(title_s)
        alert.show()
    }
}
