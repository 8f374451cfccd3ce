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
import com.example.mapboss.R

class GAAppGroup(mContext:Activity,
                 itemsOnClick:View.OnClickListener?):PopupWindow() {

    var m_CT:Context = mContext
    var view: View = LayoutInflater.from(mContext).inflate(R.layout.pwd_appgroup,null)
    var m_actx:Activity = mContext

    lateinit var btn_back:  Button
    lateinit var btn_submit: Button
    lateinit var edt_group_id: EditText
    lateinit var edt_group_key: EditText

    init {
        // initControls has to run before the listeners are set, because the buttons are lateinit.
        initControls(view)
        btn_back.setOnClickListener(itemsOnClick)
        btn_submit.setOnClickListener(itemsOnClick)

        // Outside touches do not close this popup, so only a call to dismiss closes it and
        // restores the host.
        setOutsideTouchable(false)
        contentView = view

        val d = Resources.getSystem().displayMetrics
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = d.widthPixels

        // The host is either the full map or the selection map screen
        val m_flayout: FrameLayout =
            try {
                mContext.findViewById<FrameLayout>(R.id.act_allmap)
            }
            catch ( e: Exception){
                mContext.findViewById<FrameLayout>(R.id.act_selmap)
            }

        // The host is dimmed while the popup is open, and only the overridden dismiss sets it back
        // to 1.
        m_flayout.alpha = 0.05f

        isFocusable = true

    }

    private fun initControls(view: View){
        btn_back = view.findViewById(R.id.btn_appg_back)
        btn_submit = view.findViewById(R.id.btn_appg_submit)
        edt_group_id = view.findViewById(R.id.edt_appg_gid)
        edt_group_key = view.findViewById(R.id.edt_appg_gkey)
    }
    override fun dismiss() {
        val m_flayout: FrameLayout =
            try {
                m_actx.findViewById<FrameLayout>(R.id.act_allmap)
            }
            catch ( e: Exception){
                m_actx.findViewById<FrameLayout>(R.id.act_selmap)
            }

        m_flayout.alpha = 1f

        super.dismiss()
    }
}
