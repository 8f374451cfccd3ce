/*
 * Shows a full-screen popup in which a group owner sees the group's details and a table of its
 * members, and can remove members. Construction inflates the layout, binds the views, and fills
 * the table straight away. The host activity's map frame is dimmed while the popup is open, and
 * dismiss restores it. Each removal calls GroupManager and then polls GroupManager.m_CSRuning from
 * the lifecycle scope until it reaches 2. The table is then rebuilt from GroupManager's data.
 */
package com.example.mapboss.mpopwindow

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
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
import com.example.mapboss.group.MemList
import com.example.mapboss.userauth.UserManager

/**
 * The single itemsOnClick listener is attached to all five buttons, so it must tell them apart by
 * view id; plifecycleScope is only used later, when f_click polls for a removal to finish.
 */
class GroupOwnManager(
    mContext: Activity,
     itemsOnClick: View.OnClickListener?,
     plifecycleScope: LifecycleCoroutineScope
    ):PopupWindow(){
    lateinit var m_lifecycleScope: LifecycleCoroutineScope
    lateinit var view: View
    /**
     * m_CT and m_actx hold the same activity: m_CT is the context for alert dialogs and m_actx is
     * used by dismiss to find the dimmed frame again.
     */
    var m_CT: Context = mContext
    var m_actx: Activity = mContext
    lateinit var btn_back: Button
    lateinit var btn_add: Button
    lateinit var btn_mapply: Button
    lateinit var btn_log: Button
    lateinit var btn_chgpwd: Button
    lateinit var tv_gp_id:TextView
    lateinit var tv_gp_name: TextView
    lateinit var tv_gp_key: TextView
    lateinit var tv_mem_num: TextView
    lateinit var tv_map_num:TextView
    /**
     * Nullable in type, but initControls assigns it during construction, and loadDatatoTable
     * dereferences it with !! from then on.
     */
    var mTableLayout: TableLayout? = null
    lateinit var pgBar_progress: ProgressBar
    lateinit var m_ll: LinearLayout
    init {
        m_lifecycleScope = plifecycleScope
        val inflater = LayoutInflater.from(mContext)
        view = inflater.inflate(R.layout.pwd_gpownmanager, null)
        // This must run before the setOnClickListener calls, because the buttons are lateinit and
        // reading them unassigned throws UninitializedPropertyAccessException; it also fills the
        // table once.
        initControls(view)

        btn_back.setOnClickListener(itemsOnClick)
        btn_add.setOnClickListener(itemsOnClick)
        btn_mapply.setOnClickListener(itemsOnClick)
        btn_log.setOnClickListener(itemsOnClick)
        btn_chgpwd.setOnClickListener(itemsOnClick)
        // 设置外部不可点击
        setOutsideTouchable(false)
        // 设置弹出窗体的布局
        setContentView(view)
        //设置弹出窗体的大小
        val m_width = Resources.getSystem().displayMetrics.widthPixels
        setHeight(WindowManager.LayoutParams.MATCH_PARENT)
        setWidth(m_width)
        var m_flayout: FrameLayout
        // Two layouts can host this popup; if the act_allmap lookup throws, the act_selmap frame
        // is used instead.
        try {
            m_flayout = mContext.findViewById<FrameLayout>(R.id.act_allmap)
        }catch (e: java.lang.Exception) {
            m_flayout = mContext.findViewById<FrameLayout>(R.id.act_selmap)
        }
        // The background frame is nearly hidden while the popup is shown; dismiss sets the same
        // frame back to 1.
        m_flayout.alpha = 0.05F
        // 设置弹出窗体可获得焦点
        setFocusable(true)
    }

    private fun initControls(view:View){
        btn_back = view.findViewById(R.id.btn_gpom_goback)
        btn_add = view.findViewById(R.id.btn_gpom_new)
        btn_mapply = view.findViewById(R.id.btn_gpom_uwlist)
        btn_log = view.findViewById(R.id.btn_gpom_log)
        btn_chgpwd = view.findViewById(R.id.btn_gpom_chgpwd)
        tv_gp_id = view.findViewById(R.id.tv_gpom_gpid)
        tv_gp_name = view.findViewById(R.id.tv_gpom_gpname)
        tv_gp_key = view.findViewById(R.id.tv_gpom_gpkey)
        tv_mem_num = view.findViewById(R.id.tv_gpom_gpmem)
        tv_map_num = view.findViewById(R.id.tv_gpom_gpmap)
        mTableLayout = view.findViewById(R.id.tab_gpom_group)
        pgBar_progress = view.findViewById(R.id.pbBar_gpom_progress)
        m_ll = view.findViewById(R.id.ll_gpom_GInfo)
        mTableLayout!!.setStretchAllColumns(true)
        // The progress bar shows while loading; loadDatatoTable hides it on both the empty-list
        // path and the normal path.
        pgBar_progress.visibility = View.VISIBLE
        loadDatatoTable()
    }

    /**
     * This repeats the constructor's two-step frame lookup so that the alpha is restored on
     * whichever frame was dimmed.
     */
    override fun dismiss() {
        var m_flayout: FrameLayout
        try {
            m_flayout = m_actx.findViewById<FrameLayout>(R.id.act_allmap)
        }catch (e: java.lang.Exception) {
            m_flayout = m_actx.findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_flayout.alpha = 1f
        super.dismiss()
    }

    /**
     * Refreshes the header text views from GroupManager.getGroupFromDB, then rebuilds the table
     * from GroupManager.getMemList: one header row, then one data row per member, each followed by
     * a thin separator row; it runs at construction and after every removal.
     */
    private fun loadDatatoTable(){
        val leftRowMargin = 0
        val topRowMargin = 0
        val rightRowMargin = 0
        val bottomRowMargin = 0
        val textSize = 48
        val smallTextSize = 36

        // The root of the inflated popup layout supplies the context for the new views, and the
        // same root is what f_click later searches for cells by id.
        val view: View = mTableLayout?.rootView!!
        val m_group = GroupManager.getGroupFromDB()
        tv_gp_id.text = "房间号码：${m_group.group_id}"
        tv_gp_name.text = "房间名：${m_group.group_name}"
        tv_gp_key.text = "房间密码：${m_group.group_key}"
        tv_mem_num.text = "房间人数：${m_group.mem_num}"
        tv_map_num.text = "计时器数：${m_group.map_num}"
        val m_mlist = GroupManager.getMemList()
        val rows:Int = m_mlist.size
        // With no members the table is not rebuilt: only the add button stays visible, and the
        // group info block and progress bar are hidden.
        if (rows == 0){
            btn_add.visibility = View.VISIBLE
            btn_mapply.visibility = View.GONE
            pgBar_progress.visibility = View.GONE
            m_ll.visibility = View.GONE
            return
        }
        mTableLayout?.removeAllViews()
        println("...计时服务数(${rows})")
        Toast.makeText(view.context,"...计时服务数(${rows})", Toast.LENGTH_SHORT).show()
        val m_sd = Resources.getSystem().displayMetrics.widthPixels
        var row:MemList
        // Index -1 builds the header row; indexes 0 to rows-1 build the member rows, so 3 members
        // give 4 table rows plus 3 separators.
        for (i in -1..rows - 1){
            // This placeholder is only kept for the header pass; for every data row it is replaced
            // by the real member.
            row = MemList(i+1,"user_name${i}","user_nname${i+1}")
            if (i > -1)
                row = m_mlist[i]
            else {
                val textSpacer = TextView(view.context)
                textSpacer.text =""
            }
            val tv = TextView(view.context)
            // Cell ids follow a base-plus-index scheme per column (9001, 1001, 2001, 3001), so the
            // header row gets 9000, 1000, 2000 and 3000, and member 0 gets 9001, 1001, 2001 and
            // 3001.
            tv.id = i + 9001
            if (i > -1)
                tv.text = row.user_id.toString()
            tv.visibility = View.GONE
            tv.width=0
            val tv1 = TextView(view.context)
            tv1.id = i + 1001
            if (i == -1){
                tv1.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT));
                tv1.setPadding(5, 5, 0, 5);
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            }else {
                tv1.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT));
                tv1.setPadding(5, 5, 0, 5);
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv1.setPadding(5, 0, 0, 5);
            tv1.gravity = Gravity.LEFT.toInt()
            // Only the last setPadding call takes effect, so every cell in this column ends with
            // 5px left, 15px top and 15px bottom padding.
            tv1.setPadding(5, 15, 0, 15);
            if (i == -1){
                tv1.text = "用户编号"
                tv1.setBackgroundColor(Color.parseColor("#f7f7f7"))
            }else{
                tv1.setBackgroundColor(Color.parseColor("#ffffff"))
                tv1.setTextColor(Color.parseColor("#000000"))
                var str_x:String
                // Names longer than 14 characters are cut to their first 14; a shorter name makes
                // substring throw, and the catch shows it whole, e.g. a 9-character name stays 9
                // characters.
                try {
                    str_x = row.user_name.substring(0,14)
                }catch (e:Exception){
                    str_x = row.user_name
                    println(str_x)
                }
                tv1.text = str_x
            }
            // The visible columns take 40%, 40% and 20% of the screen width, which adds up to the
            // full width; the hidden id column has width 0.
            tv1.width=(m_sd*0.4).toInt()
            val tv2 = TextView(view.context)
            tv2.id = i + 2001
            if (i == -1){
                tv2.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT))
                tv2.setPadding(5, 5, 0, 5);
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            }else {
                tv2.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT))
                tv2.setPadding(5, 0, 0, 5);
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv2.gravity = Gravity.LEFT.toInt()
            tv2.setPadding(5, 15, 0, 15);
            if (i == -1){
                tv2.text = "用户名"
                tv2.setBackgroundColor(Color.parseColor("#f0f0f0"))
            }else {
                tv2.setBackgroundColor(Color.parseColor("#f8f8f8"))
                tv2.setTextColor(Color.parseColor("#000000"))
                tv2.text = row.user_nname
            }
            tv2.width=(m_sd*0.4).toInt()
            var tv3 = TextView(view.context)
            tv3.id = i + 3001
            if (i == -1){
                tv3.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT))
                tv3.setPadding(5, 5, 0, 5);
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
            }else {
                tv3.setLayoutParams(TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT))
                tv3.setPadding(5, 5, 0, 5);
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
            tv3.setPadding(5, 0, 0, 5);
            tv3.gravity = Gravity.LEFT.toInt()
            tv3.setPadding(5, 15, 0, 15);
            if (i == -1) {
                tv3.text = " "
                tv3.setBackgroundColor(Color.parseColor("#f7f7f7"))
            } else {
                tv3.setBackgroundColor(Color.parseColor("#ffffff"))
                tv3.setTextColor(Color.parseColor("#D0051BB3"))
                tv3.text = "送客"
                // 按钮 id + 6000 即同一行隐藏的用户编号列的 id
                tv3.setOnClickListener {
                    // For member index 2, this cell's id is 3003, and adding 6000 gives 9003, the
                    // hidden cell holding that member's user_id.
                    val m_id = tv3.id + 6000
                    f_click(m_id,view)
                }
            }
            tv3.width=(m_sd*0.2).toInt()
            val tr = TableRow(view.context)
            // The header row gets id 0 and member row i gets i+1.
            tr.id = i + 1
            val trParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT)
            trParams.setMargins(leftRowMargin,topRowMargin,rightRowMargin,bottomRowMargin)
            tr.setPadding(0, 0, 0, 0)
            tr.layoutParams = trParams
            tr.addView(tv)
            tr.addView(tv1)
            tr.addView(tv2)
            tr.addView(tv3)
            mTableLayout?.addView(tr, trParams)
            // Separators follow data rows only, so none appears between the header and the first
            // member.
            if (i > -1){
                val trSep = TableRow(view.context)
                val trParamsSep = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT)
                trParamsSep.setMargins(leftRowMargin,topRowMargin,rightRowMargin,bottomRowMargin)
                trSep.layoutParams = trParamsSep
                val tvSep = TextView(view.context)
                val tvSepLay = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT)
                // The 1px grey line spans three columns.
                tvSepLay.span = 3
                tvSep.layoutParams = tvSepLay
                tvSep.setBackgroundColor(Color.parseColor("#d9d9d9"))
                tvSep.height = 1
                trSep.addView(tvSep)
                mTableLayout?.addView(trSep, trParamsSep)
            }
        }
        pgBar_progress.visibility = View.GONE
        // The group info and the apply button depend on the group's mem_num, not on the size of
        // the member list.
        if (m_group.mem_num > 0) {
            m_ll.visibility = View.VISIBLE
            btn_add.visibility = View.GONE
            btn_mapply.visibility = View.VISIBLE
        }
    }

    // m_item_id 为要移出房间的用户所在行的隐藏用户编号列的 id
    fun f_click(m_item_id:Int,view:View){
        // The lookup searches the popup's root view, so it relies on the hidden-cell ids being
        // distinct across the whole layout.
        var tv = view.findViewById<TextView>(m_item_id)
        var tmp_user_id:String = tv.text.toString()
        // The owner is identified by comparing the hidden cell's text with the logged-in user's id
        // as strings; a match shows a dialog and nothing is removed.
        if (tmp_user_id == UserManager.m_user.user_id.toString()){
            f_showalert(m_CT,"房主不能走。","送客信息")
            return
        }
        // This only starts the removal; the table is not rebuilt until GroupManager reports status
        // 2.
        GroupManager.removeUserFromGroup(tmp_user_id)
        // 等待 GroupManager 的状态达到 2 后再刷新表格
        var int_stat = 0
        // Because int_stat starts at 0, there is always at least one 50 ms delay, and the loop
        // keeps polling as long as the status stays below 2. The coroutine is tied to the given
        // lifecycle scope, so it stops if that lifecycle is destroyed. The reload then runs on the
        // scope's dispatcher, which for a lifecycle scope is the main thread.
        m_lifecycleScope.launch {
            while (int_stat < 2){
                delay(50)
                int_stat = GroupManager.m_CSRuning
            }
            loadDatatoTable()
        }
    }

    /**
     * Shows a modal dialog that cannot be dismissed by back or an outside tap; its only button,
     * OK, cancels it, and the title defaults to the input-check heading.
     */
    fun f_showalert(mcontext: Context, msg:String, s_title:String = "输入检查结果"){
        val dialogBuilder = AlertDialog.Builder(mcontext)
        // set message of alert dialog
        dialogBuilder.setMessage(msg)
            // the dialog is not cancelable
            .setCancelable(false)
            // negative button text and action
            .setNegativeButton("OK", DialogInterface.OnClickListener {
                    dialog, id -> dialog.cancel()
            })
        val alert = dialogBuilder.create()
        // set title for alert dialog
        alert.setTitle(s_title)
        alert.show()
    }
}
