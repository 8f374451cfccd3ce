/*
 * Shows a popup where the user picks the sync mode and saves the choice to the given
 * SharedPreferences under str_sys_mode. The constructor inflates the layout and calls initView,
 * which binds the radio group and back button and checks the stored mode. Only after that does it
 * attach the listeners, so loading the saved choice writes nothing back. While the popup is open
 * the host activity's map frame is dimmed, and dismiss restores its opacity.
 */
package com.example.mapboss

import android.app.Activity
import android.content.SharedPreferences
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.RadioGroup

class SetSys(mContext: Activity, sp: SharedPreferences?, itemsOnClick: View.OnClickListener?) :PopupWindow() {

    var m_actx = mContext
    /**
     * Throws NullPointerException during construction when no preferences are passed.
     */
    var m_sp: SharedPreferences = sp!!
    var view:View
    lateinit var rg_sys_mode:RadioGroup
    private lateinit var btn_goback:Button


    init{

        // 初始化视图
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.pwd_syschronize,null)
        this.view = view
        //初始化控件
        initView()

        //返回按钮
        this.btn_goback.setOnClickListener(itemsOnClick)
        //RadioGroup响应事件
        //选择同步模式
        this.rg_sys_mode.setOnCheckedChangeListener { group, checkedId ->
            when(checkedId)
            {
                R.id.rb_auto-> m_sp.edit().putString("str_sys_mode","0").apply()
                R.id.rb_manul-> m_sp.edit().putString("str_sys_mode","1").apply()
            }
        }

        //设置窗口的外部可点击
        this.isOutsideTouchable = true

        this.contentView = this.view
        //设置弹出窗体宽高
        //define the width
        val width = Resources.getSystem().displayMetrics.widthPixels
        this.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Takes 80% of the whole screen width from system metrics, e.g. 1080 px gives 864.
        this.width = (width*0.8).toInt()
        //弹窗时背景变暗，找不到地图总览布局时使用选择地图布局
        val m_flayout: FrameLayout = try {
            // Assigning the platform-typed result to a non-null FrameLayout throws when act_allmap
            // is absent, which sends control to the act_selmap lookup.
            mContext.findViewById<FrameLayout>(R.id.act_allmap)
        }
        catch (ex:Exception)
        {
            mContext.findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_flayout.alpha = 0.1f
        isFocusable = true


    }
    private fun initView()
    {
        this.rg_sys_mode   = this.view.findViewById(R.id.rg_sys_type)
        this.btn_goback = this.view.findViewById(R.id.btn_sys_goback)
        // A stored value that is not a number throws here; numbers other than 0 or 1 leave no
        // button checked.
        val tm_checked = this.m_sp.getString("str_sys_mode","0")!!.toInt()
        when (tm_checked)
        {
            0->this.rg_sys_mode.check(R.id.rb_auto)
            1->this.rg_sys_mode.check(R.id.rb_manul)
        }


    }

    //关闭弹出窗口时恢复不透明控件状态
    override fun dismiss()
    {
        val m_flayout: FrameLayout = try {
            m_actx.findViewById<FrameLayout>(R.id.act_allmap)
        }
        catch (ex:Exception)
        {
            m_actx.findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_flayout.alpha = 1f
        super.dismiss()
    }
}
