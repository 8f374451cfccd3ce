/*
 * Full-screen popup with back and submit buttons and two text fields, which fades the host
 * activity's map layout while it exists. The constructor inflates the layout, binds the views,
 * gives both buttons the caller's listener and dims the map, and the overridden dismiss restores
 * full opacity before closing. The caller reads the entered text through the public EditText
 * properties.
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

class GroupOwnedNew(mContext: Activity,itemsOnClick: View.OnClickListener?) : PopupWindow() {
    var m_CT: Context
    var m_actx: Activity
    var view: View
    lateinit var btn_back: Button
    lateinit var btn_submit: Button
    lateinit var edt_gname: EditText
    lateinit var edt_gkey: EditText

    init {
        this.m_CT = mContext
        this.m_actx = mContext
        val inflater = LayoutInflater.from(mContext)
        view = inflater.inflate(R.layout.pwd_gpownnew,null)

        // Must run first, because it assigns the lateinit buttons and fields used below.
        initControls(view)

        // A single listener handles both buttons, and the View passed to it says which was
        // pressed.
        btn_back.setOnClickListener(itemsOnClick)
        btn_submit.setOnClickListener(itemsOnClick)
        //弹出窗口是否可点击其它地方消失
        isOutsideTouchable = false
        contentView = view
        val width: Int = Resources.getSystem().displayMetrics.widthPixels
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setWidth(width)
        var m_flayout: FrameLayout
        // The non-null m_flayout makes a missing act_allmap throw here, and the catch then uses
        // act_selmap.
        try {
            m_flayout = mContext.findViewById<FrameLayout>(R.id.act_allmap)
        } catch (ex: Exception) {
            m_flayout = mContext.findViewById<FrameLayout>(R.id.act_selmap)
        }
        // The fade starts at construction and lasts until dismiss.
        m_flayout.alpha = 0.05f
        //设置允许获取焦点
        isFocusable = true

    }
    private fun initControls(view: View) {
        btn_back = view.findViewById(R.id.btn_gponew_back)
        btn_submit = view.findViewById(R.id.btn_gponew_submit)
        edt_gname = view.findViewById(R.id.edt_gponew_name)
        edt_gkey = view.findViewById(R.id.edt_gponew_key)
    }

    override fun dismiss() {
        var m_flayout: FrameLayout
        try {
            m_flayout = m_actx.findViewById<FrameLayout>(R.id.act_allmap)
        } catch (ex: Exception) {
            m_flayout = m_actx.findViewById<FrameLayout>(R.id.act_selmap)
        }
        // Undoes the constructor's 0.05 fade before the window closes.
        m_flayout.alpha = 1.0f
        super.dismiss()
    }

}
