/*
 * Shows a full-width, wrap-height popup with the current user's name and back and submit buttons,
 * and dims the host activity's map frame while it is open. The constructor inflates the layout,
 * wires both buttons to the caller's single listener, sizes the window and lowers the frame's
 * alpha to 0.1. dismiss sets the alpha back to 1 before closing, so any close that goes through
 * dismiss undoes the dimming.
 */
package com.example.mapboss.mpopwindow

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.example.mapboss.R
import com.example.mapboss.userauth.UserManager

//整个注册页面的方式弹窗
class PhoneRegister(mContext: Activity, itemsOnClick: View.OnClickListener)
    : PopupWindow() {
    var view:View
    var m_actx:Activity = mContext
    var m_CT: Context = mContext
    var btn_back: Button
    var btn_submit: Button
    var tv_uname: TextView
    var edt_unname: EditText
    init {
        val inflater = LayoutInflater.from(mContext)
        //加载布局
        view = inflater.inflate(R.layout.pwd_regphone, null)
        btn_back = view.findViewById(R.id.btn_preg_back)
        btn_submit = view.findViewById(R.id.btn_preg_submit)
        tv_uname = view.findViewById(R.id.tv_preg_uname)
        edt_unname = view.findViewById(R.id.edt_preg_unname)

        // take(14) keeps at most the first 14 characters; shorter names pass through unchanged.
        val str_suname = UserManager.m_user.user_name.take(14) //防止昵称过长
        tv_uname.text = str_suname

        btn_back.setOnClickListener(itemsOnClick)
        btn_submit.setOnClickListener(itemsOnClick)
        //下面添加设置好点击外部消失
        setOutsideTouchable(true)

        //设置好View
        contentView = view
        val d = Resources.getSystem().displayMetrics.widthPixels
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        width = d

        //通过findviewByid获得布局id然后拿控件来操作
        var m_flayout: FrameLayout
        // act_allmap is tried first; act_selmap is used only when that lookup throws.
        try{
            m_flayout = mContext.findViewById(R.id.act_allmap)
        }catch (e:Exception){
            m_flayout = mContext.findViewById(R.id.act_selmap)
        }

        m_flayout.setAlpha(0.1f)
        setFocusable(true)
    }

    override fun dismiss() {
        var m_flayout:FrameLayout
        try{
            m_flayout = m_actx.findViewById(R.id.act_allmap)
        }catch (e:Exception){
            m_flayout = m_actx.findViewById(R.id.act_selmap)
        }
        // Restores the same frame to full opacity before the window closes.
        m_flayout.setAlpha(1f)
        super.dismiss()
    }
}
