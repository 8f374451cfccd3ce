/*
 * Shows a full-height, screen-wide advice popup from the pwd_advice layout, with three buttons and
 * one text field. The constructor inflates the layout, binds the controls and gives every button
 * the caller's single click listener. It then dims the host screen's FrameLayout, and dismiss
 * restores it. Because one listener serves all three buttons, the caller has to tell them apart by
 * view and read edt_con's text itself.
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
import com.example.mapboss.R

class AdviceShow(mContext:Activity,
                 itemsOnClick:View.OnClickListener?):PopupWindow() {

    var m_CT:Context = mContext
    var view: View = LayoutInflater.from(mContext).inflate(R.layout.pwd_advice,null)
    var m_actx:Activity = mContext

    lateinit var btn_back:  Button
    lateinit var btn_submit: Button
    lateinit var btn_url: Button
    lateinit var edt_con: EditText

    init {
        // initControls has to run first, because reading the lateinit buttons before they are
        // assigned throws.
        initControls(view)
        btn_back.setOnClickListener(itemsOnClick)
        btn_submit.setOnClickListener(itemsOnClick)
        btn_url.setOnClickListener(itemsOnClick)

        // Outside touches do not close this popup, so it closes only when dismiss is called.
        setOutsideTouchable(false)
        contentView = view

        // Width comes from the system display metrics, so it is the device's full pixel width
        // rather than the Activity window's.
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

        // The host is dimmed to 5% opacity while the popup is open, and dismiss sets it back to 1.
        m_flayout.alpha = 0.05f

        isFocusable = true

    }

    private fun initControls(view: View){
        btn_back = view.findViewById(R.id.btn_adv_back)
        btn_submit = view.findViewById(R.id.btn_adv_submit)
        btn_url = view.findViewById(R.id.btn_adv_link)
        edt_con = view.findViewById(R.id.edt_adv_con)
    }

    override fun dismiss() {
        val m_flayout: FrameLayout =
            try {
                m_actx.findViewById<FrameLayout>(R.id.act_allmap)
            }
            catch ( e: Exception){
                m_actx.findViewById<FrameLayout>(R.id.act_selmap)
            }

        // The host layout is found again here instead of being kept from construction, using the
        // same fallback between the two screen ids.
        m_flayout.alpha = 1f

        super.dismiss()
    }
}
