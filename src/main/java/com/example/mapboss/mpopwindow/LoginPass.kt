/*
 * Shows a full-screen login popup over a map activity. It inflates pwd_loginpass, wires the back
 * and submit buttons to the caller's single click listener, and exposes the username and password
 * fields. While open it dims the host's map layout, and dismiss restores that layout's opacity.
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

class LoginPass (mContext: Activity, itemsOnClick: View.OnClickListener?)  : PopupWindow() {

    var view: View
    var m_CT:Context
    var m_actx:Activity
    /**
     * These are lateinit because initControls assigns them from the inflated view, so they must
     * not be read before init has run it.
     */
    lateinit var btn_back: Button
    lateinit var btn_submit: Button
    lateinit var edt_uname: EditText
    lateinit var edt_upass: EditText

    init {

        view = LayoutInflater.from(mContext).inflate(R.layout.pwd_loginpass, null)
        m_CT = mContext
        m_actx = mContext
        this.initControls(view)

        // Both buttons share the one listener passed in, so that listener must tell them apart by
        // view id. If it is null, the clicks do nothing.
        btn_back.setOnClickListener(itemsOnClick)
        btn_submit.setOnClickListener(itemsOnClick)

        isOutsideTouchable = false
        contentView = view
        // The width comes from the system display metrics rather than from the activity, so it is
        // the full screen width in pixels.
        val d = Resources.getSystem().displayMetrics.widthPixels
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = d

        // Dim whichever map layout the hosting activity has
        var m_flayout:FrameLayout
        try {
            // If act_allmap is not in the activity, the null result fails Kotlin's non-null
            // assignment, and the catch falls back to act_selmap.
            m_flayout = mContext.findViewById(R.id.act_allmap)
        }catch (e:Exception){
            m_flayout = mContext.findViewById(R.id.act_selmap)
        }

        m_flayout.alpha = 0.05f

        // Focusable lets the popup's EditText fields take keyboard input.
        isFocusable = true

    }

    private fun initControls(view: View) {

        btn_back = view.findViewById(R.id.btn_lgp_back)
        btn_submit = view.findViewById(R.id.btn_lgp_login)
        edt_uname = view.findViewById(R.id.edt_lgp_username)
        edt_upass = view.findViewById(R.id.edt_lgp_pass)

    }

    override fun dismiss() {
        var m_flayout:FrameLayout
        try {
            m_flayout = m_actx.findViewById(R.id.act_allmap)
        }catch (e:Exception){
            m_flayout = m_actx.findViewById(R.id.act_selmap)
        }
        // The alpha is restored before super.dismiss, using the same two-id lookup that init used
        // to dim it.
        m_flayout.alpha = 1.0f
        super.dismiss()
    }

}
