/*
 * Shows a small popup with one edit field and submit and back buttons, both routed to a
 * caller-supplied listener that reads pwer_edt_rmin. It keeps the item_id it was opened for in
 * cell_id, so that listener knows which item the entry applies to. While open it dims a background
 * frame to alpha 0.1, and dismiss restores full alpha.
 */
package com.example.mapboss

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow

class EditRmin(mContext: Activity, itemsOnClick: View.OnClickListener,item_id:Int)
    : PopupWindow() {
    private var pwer_btn_submit: Button
    private var pwer_btn_goback: Button
    var pwer_edt_rmin: EditText
    private var view: View
    /**
     * Read by the click listener after opening; it never changes once the popup is built.
     */
    val cell_id:Int
    var m_CT:Context
    var m_actx: Activity
    init {
        m_CT = mContext
        m_actx = mContext
        cell_id = item_id
        val layout_inflater: LayoutInflater = LayoutInflater.from(mContext)
        view = layout_inflater.inflate(R.layout.activity_pweditrmin, null)
        pwer_edt_rmin = view.findViewById(R.id.pwer_edt_rmin)
        pwer_btn_goback = view.findViewById(R.id.pwer_btn_goback)
        pwer_btn_submit = view.findViewById(R.id.pwer_btn_submit)

        pwer_btn_submit.setOnClickListener(itemsOnClick)
        pwer_btn_goback.setOnClickListener(itemsOnClick)

        //設定視窗是否可以點擊外圍
        this.isOutsideTouchable = true
        //設定ContentView
        this.contentView = view
        //設定視窗scr
        val dm = Resources.getSystem().getDisplayMetrics()
        this.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This is 80% of the system display width: on a 1080-pixel-wide screen, 1080 * 0.8 = 864
        // pixels.
        this.width = (dm.widthPixels * 0.8).toInt()
        // 初始化-圖層
        var module_layout: FrameLayout = try {
            mContext.findViewById<FrameLayout>(R.id.act_selmap)
        } catch (e: Exception) {
            mContext.findViewById<FrameLayout>(R.id.act_allmap)
        }
        //透明度0~1
        module_layout.alpha = 0.1f

        this.isFocusable = true
    }
    override fun dismiss() {
        var module_layout: FrameLayout = try {
            m_actx.findViewById<FrameLayout>(R.id.act_selmap)
        } catch (e: Exception) {
            m_actx.findViewById<FrameLayout>(R.id.act_allmap)
        }
        //透明度全亮
        module_layout.alpha = 1f
        super.dismiss()
    }
}
