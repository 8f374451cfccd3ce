/*
 * Shows a popup form for adding a map: it inflates a layout with map name, boss name and interval
 * fields plus a source spinner, and wires both buttons to one listener from the caller. That
 * listener reads the public edit fields and str_spn_selected to get the input. While open it dims
 * the activity's background frame to alpha 0.1, and dismiss sets it back to 1.
 */
package com.example.mapboss

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.Spinner

/**
 * Both buttons share itemsOnClick, so the caller must tell submit from back by the clicked view's
 * id.
 */
class AddMap(mContext: Activity, itemsOnClick: View.OnClickListener): PopupWindow() {
    lateinit var edt_map_name: EditText
    lateinit var edt_boss_name: EditText
    lateinit var edt_inter: EditText
    private lateinit var btn_submit: Button
    private lateinit var btn_goback: Button

    private lateinit var view:View
    lateinit var spn_source: Spinner
    lateinit var str_spn_selected: String
    lateinit var m_CT: Context
    lateinit var m_actx: Activity

    init {
        m_CT = mContext
        m_actx = mContext
        val layout_inflater: LayoutInflater = LayoutInflater.from(mContext)
        view = layout_inflater.inflate(R.layout.activity_pwaddmap, null)
        edt_map_name = view.findViewById(R.id.edt_map_name)
        edt_boss_name = view.findViewById(R.id.edt_boss_name)
        edt_inter = view.findViewById(R.id.edt_inter)
        btn_goback = view.findViewById(R.id.btn_goback)
        btn_submit = view.findViewById(R.id.btn_submit)
        // 下拉清单
        val array_source = m_CT.resources.getStringArray(R.array.s_source)
        // Default source kept until the spinner reports a selection, and kept for good if the
        // layout has no spinner.
        str_spn_selected = "本地"
        val spinner = view.findViewById<Spinner>(R.id.spn_source)

        if (spinner != null) {
            val spnadp = ArrayAdapter(m_CT, R.layout.spinner, array_source)
            spnadp.setDropDownViewResource(R.layout.spinner)
            spinner.adapter = spnadp
            spinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // The adapter was built from array_source, so position indexes the same
                        // entry the user picked.
                        str_spn_selected = array_source[position]
                    }
                    override fun onNothingSelected(parent: AdapterView<*>) {
                    }
                }
        }

        btn_submit.setOnClickListener(itemsOnClick)
        btn_goback.setOnClickListener(itemsOnClick)

        //設定視窗是否可以點擊外圍
        this.isOutsideTouchable = true
        //設定ContentView
        this.contentView = view
        //設定視窗scr
        val dm = Resources.getSystem().displayMetrics
        this.height = WindowManager.LayoutParams.WRAP_CONTENT
        this.width = dm.widthPixels
        //背景圖層：找不到全部地圖頁時改用選擇地圖頁
        var module_layout: FrameLayout = try {
            mContext.findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            mContext.findViewById<FrameLayout>(R.id.act_selmap)
        }
        //透明度0~1
        module_layout.alpha = 0.1f
        this.isFocusable = true
    }
    override fun dismiss() {
        // Same lookup order as the constructor, so the frame dimmed there is the one restored
        // here.
        var module_layout: FrameLayout = try {
            m_actx.findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            m_actx.findViewById<FrameLayout>(R.id.act_selmap)
        }
        //透明度全亮
        module_layout.alpha = 1f
        super.dismiss()
    }
}
