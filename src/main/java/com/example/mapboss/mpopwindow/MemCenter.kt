/*
 * Shows a full-screen member-center popup built from the current UserManager.m_user. It fills
 * labels with the user's id, nickname, permission type and end time, and marks the end time in red
 * when fewer than eight whole days remain. It picks button captions from user_type and routes all
 * six buttons to one caller-supplied listener. Like the login popup, it dims the host map layout
 * while open and restores it in dismiss.
 */
package com.example.mapboss.mpopwindow

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.example.mapboss.R
import com.example.mapboss.userauth.UserManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class MemCenter
    (mContext: Activity, itemsOnClick: View.OnClickListener?): PopupWindow(){

    var view: View
    var m_CT:Context
    var m_actx:Activity
    lateinit var btn_back:Button
    lateinit var btn_pay:Button
    lateinit var btn_logout:Button
    lateinit var btn_deleteacc:Button
    lateinit var btn_roomadd:Button
    lateinit var btn_roomown:Button
    lateinit var tv_uname:TextView
    lateinit var tv_u_nname:TextView
    lateinit var tv_utype:TextView
    lateinit var tv_etime:TextView

    init {

        view = LayoutInflater.from(mContext).inflate(R.layout.pwd_memcenter, null)
        m_CT = mContext
        m_actx = mContext
        this.initControls(view)
        var str_x:String = "用户编号:          "
        var str_s:String
        // Names longer than 14 characters are cut to their first 14, so a 20-character name shows
        // only 14 characters after the padded label.
        if(UserManager.m_user.user_name.length > 14)
        {
            str_s = UserManager.m_user.user_name.substring(0,14)
            str_x += str_s
        }else{
            str_x += UserManager.m_user.user_name
        }
        tv_uname.text = str_x

        str_x = "用户名："
        str_x += "            "
        if(UserManager.m_user.user_nname.length > 14)
        {
            str_s = UserManager.m_user.user_nname.substring(0,14)
            str_x += str_s
        }else{
            str_x += UserManager.m_user.user_nname
        }
        tv_u_nname.text = str_x

        val type_x:Int = UserManager.m_user.user_type
        // user_type values 0 to 3 each map to their own permission label, which is then prefixed
        // on the next line.
        when(type_x) {
            0 -> { str_x = "游客" }
            1 -> { str_x = "付费用户" }
            2 -> { str_x = "VIP用户" }
            3 -> { str_x = "超级用户" }
        }
        str_x = "权限：                " + str_x
        tv_utype.text = str_x

        str_x = "权限日期：        " + UserManager.m_user.end_time
        tv_etime.text = str_x
        // Highlight the end date in red when it is close to expiring
        if(checkUserEndTime() == -1 ){
            val ssb = SpannableStringBuilder()
            str_x = "权限日期："
            str_x += "        "
            ssb.append(str_x)

            val span = SpannableString(UserManager.m_user.end_time)
            // The colour span covers only the end_time part, from 0 to its length, so the label
            // before it keeps the default colour.
            span.setSpan(ForegroundColorSpan(Color.parseColor("#F44336")), 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.append(span)

            tv_etime.movementMethod = LinkMovementMethod.getInstance()
            tv_etime.text = ssb
        }

        // Types 2 and 3 get one pair of captions, and types 0 and 1 get the other. Type 0 then has
        // its pay caption overridden below. For example, type 1 keeps the caption from the else
        // branch, and type 0 ends with a third one.
        if(type_x > 1)
        {
                str_x = "管理"
                btn_pay.text = "续费"
        } else {
                str_x = "开通"
                btn_pay.text = "续费升级"
        }
        if(type_x == 0)
        {
                btn_pay.text = "付费升级"
        }

        // The same caption goes on both room buttons. Only btn_pay differs by type.
        btn_roomadd.text = str_x
        btn_roomown.text = str_x

        btn_back.setOnClickListener(itemsOnClick)
        btn_roomadd.setOnClickListener(itemsOnClick)
        btn_roomown.setOnClickListener(itemsOnClick)
        btn_logout.setOnClickListener(itemsOnClick)
        btn_pay.setOnClickListener(itemsOnClick)
        btn_deleteacc.setOnClickListener(itemsOnClick)

        isOutsideTouchable = false
        contentView = view
        val d = Resources.getSystem().displayMetrics.widthPixels
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = d

        // Dim whichever map layout the hosting activity has
        var m_flayout:FrameLayout
        try {
            m_flayout = mContext.findViewById(R.id.act_allmap)
        }catch (e:Exception){
            m_flayout = mContext.findViewById(R.id.act_selmap)
        }

        // The host layout is dimmed to 0.1 here, and dismiss puts it back to 1.0.
        m_flayout.alpha = 0.1f

        isFocusable = true

    }

    private fun initControls(view: View) {

        btn_back = view.findViewById(R.id.btn_mc_back)
        btn_roomadd = view.findViewById(R.id.btn_mc_gpaddReg)
        btn_roomown = view.findViewById(R.id.btn_mc_gpownReg)
        btn_logout = view.findViewById(R.id.btn_mc_logout)
        btn_pay = view.findViewById(R.id.btn_mc_pay)
        btn_deleteacc = view.findViewById(R.id.btn_mc_deleteacc)
        tv_uname = view.findViewById(R.id.tv_mc_uname)
        tv_u_nname = view.findViewById(R.id.tv_mc_u_nname)
        tv_utype = view.findViewById(R.id.tv_mc_utype)
        tv_etime = view.findViewById(R.id.tv_mc_uetime)

    }

    override fun dismiss() {
        var m_flayout:FrameLayout
        try {
            m_flayout = m_actx.findViewById(R.id.act_allmap)
        }catch (e:Exception){
            m_flayout = m_actx.findViewById(R.id.act_selmap)
        }
        m_flayout.alpha = 1.0f
        super.dismiss()
    }

    // Returns -1 when the end time is seven days or fewer away, and 0 otherwise. An expired or
    // unparseable end time counts as 0 days, so it is flagged too.
    private fun checkUserEndTime():Int {
        val mUser_id:Int = UserManager.m_user.user_id
        val endTime:String = UserManager.m_user.end_time
        // A user_id of -255 skips the date check entirely and returns 0.
        if (mUser_id == -255) return 0
        val diff = getInterBtwEndNow(endTime)
        if (diff <= 7) return  -1 // 权限不足7天
        return 0
    }

    fun getInterBtwEndNow(s_endtime: String): Long {
        var sformatter: String = "yyyy-MM-dd HH:mm"
        var dateFormat: SimpleDateFormat = SimpleDateFormat(sformatter)
        // The current time is formatted and re-parsed so that it has the same minute precision as
        // the parsed end time.
        var s_x = dateFormat.format(Calendar.getInstance().time)
        var endTime: Date
        try {
            endTime = dateFormat.parse(s_endtime)
        } catch (e: Exception) {
            // If the end time cannot be parsed, now is used instead, which makes the difference 0.
            endTime = dateFormat.parse(s_x)
        }
        val startTime:Date = dateFormat.parse(s_x)
        var diff = endTime.time - startTime.time
        if(diff < 0) diff = 0
        // Whole days come from integer division by 86,400,000 ms. For example, 3 days and 5 hours
        // is 277,200,000 ms, which gives 3.
        return diff/(1000*60*60*24)
    }


}
