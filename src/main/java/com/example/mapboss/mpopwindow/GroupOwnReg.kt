/*
 * Full-screen popup that shows a bundled HTML page in a WebView with back and submit buttons,
 * fading the host activity's map layout while it exists. The constructor inflates the layout,
 * binds the views, gives both buttons the caller's listener and dims the map, and the overridden
 * dismiss restores full opacity before closing.
 */
package com.example.mapboss.mpopwindow

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import com.example.mapboss.R

class GroupOwnReg(mContext: Activity,itemsOnClick: View.OnClickListener?) : PopupWindow() {
    var m_CT: Context
    var m_actx: Activity
    var view: View
    lateinit var btn_back: Button
    lateinit var btn_submit: Button
    lateinit var wbv_agreement: WebView

    init {
        this.m_CT = mContext
        this.m_actx = mContext
        val inflater = LayoutInflater.from(mContext)
        view = inflater.inflate(R.layout.pwd_gpownreg,null)

        // Must come before the listener calls, because it assigns the lateinit buttons.
        initControls(view)

        // Both buttons share the caller's listener, which tells them apart by the View it
        // receives.
        btn_back.setOnClickListener(itemsOnClick)
        btn_submit.setOnClickListener(itemsOnClick)
        //弹出窗口是否可点击其它地方消失
        isOutsideTouchable = false
        contentView = view
        val width: Int = Resources.getSystem().displayMetrics.widthPixels
        height = ViewGroup.LayoutParams.MATCH_PARENT
        this.width = width
        var m_flayout: FrameLayout
        // m_flayout is declared non-null, so if act_allmap is absent the assignment throws and the
        // catch falls back to act_selmap.
        try {
            m_flayout = mContext.findViewById<FrameLayout>(R.id.act_allmap)
        } catch (ex: Exception) {
            m_flayout = mContext.findViewById<FrameLayout>(R.id.act_selmap)
        }
        // The map is dimmed as soon as the popup is built, whether or not it is shown yet.
        m_flayout.alpha = 0.05f
        //设置允许获取焦点
        isFocusable = true

    }
    private fun initControls(view: View) {
        btn_back = view.findViewById(R.id.btn_gpown_back)
        btn_submit = view.findViewById(R.id.btn_gpown_submit)
        val str_url = "file:///android_asset/usertimer.html"
        wbv_agreement = view.findViewById(R.id.wbv_gpown_view)
        // Loads a file packaged in the app's assets folder.
        wbv_agreement.loadUrl(str_url)
    }

    override fun dismiss() {
        var m_flayout: FrameLayout
        try {
            m_flayout = m_actx.findViewById<FrameLayout>(R.id.act_allmap)
        } catch (ex: Exception) {
            m_flayout = m_actx.findViewById<FrameLayout>(R.id.act_selmap)
        }
        // Returns the layout to full opacity after the 0.05 fade.
        m_flayout.alpha = 1.0f
        super.dismiss()
    }
}
