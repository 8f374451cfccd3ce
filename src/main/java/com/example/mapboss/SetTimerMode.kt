/*
 * Shows a popup for choosing how timer reminders are given and how often, saving both choices to
 * the given SharedPreferences as str_tm_mode and str_tm_inter. The constructor inflates the layout
 * and runs initView to bind the two radio groups and the back button and check the stored options.
 * It attaches the listeners only after that, so the preselection writes nothing. The AI voice
 * option depends on VoiceManager.m_initilization both when saving and when picking the default.
 * The host activity's map frame is dimmed while the popup is open and restored by dismiss.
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

import com.example.mapboss.voice.VoiceManager

class SetTimerMode(mContext: Activity, sp: SharedPreferences?, itemsOnClick: View.OnClickListener?) :PopupWindow() {

    var m_actx = mContext
    /**
     * Throws NullPointerException during construction when sp is null.
     */
    var m_sp: SharedPreferences = sp!!
    var view:View
    lateinit var rg_tm_mode:RadioGroup
    lateinit var rg_tm_time_inter:RadioGroup

    private lateinit var btn_goback:Button


    init{

        // 初始化视图
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.pwd_timernoti,null)
        this.view = view
        //初始化控件
        initView()

        //返回按钮
        btn_goback.setOnClickListener(itemsOnClick)
        //选择提醒模式
        this.rg_tm_mode.setOnCheckedChangeListener { group, checkedId ->
            when(checkedId)
            {
                R.id.rb_vi->m_sp.edit().putString("str_tm_mode","0").apply()
                R.id.rb_lvoice->m_sp.edit().putString("str_tm_mode","1").apply()
                // The AI voice choice saves "2" when the TTS engine is ready, otherwise "3" (the
                // recorded rings). initView maps both back to rb_aivoice.
                R.id.rb_aivoice-> {
                    // The engine state is read at the moment of the click, not when the popup was
                    // built.
                    if (VoiceManager.m_initilization == 1)
                    {
                        m_sp.edit().putString("str_tm_mode","2").apply()
                    }
                    else
                    {
                        m_sp.edit().putString("str_tm_mode","3").apply()
                    }
                }
            }
        }
        //选择提示间隔
        this.rg_tm_time_inter.setOnCheckedChangeListener { group, checkedId ->
            when(checkedId)
            {
                R.id.rb_1-> m_sp.edit().putString("str_tm_inter","0").apply()
                R.id.rb_2-> m_sp.edit().putString("str_tm_inter","1").apply()
                R.id.rb_3-> m_sp.edit().putString("str_tm_inter","2").apply()
            }
        }

        //设置窗口的外部可点击
        isOutsideTouchable = true

        contentView = view
        //设置弹出窗体宽高
        //define the width
        val width = Resources.getSystem().displayMetrics.widthPixels
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // 80% of the whole screen width from system metrics, e.g. 720 px gives 576.
        this.width = (width*0.8).toInt()
        //弹窗时背景变暗，找不到地图总览布局时使用选择地图布局
        val m_flayout: FrameLayout = try {
            // A missing act_allmap yields null, and assigning it to the non-null FrameLayout
            // throws, which falls through to act_selmap.
            mContext.findViewById<FrameLayout>(R.id.act_allmap)
        }
        catch (ex:Exception)
        {
            mContext.findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_flayout.alpha = 0.1f
        isFocusable = true


    }
    fun initView()
    {
        this.rg_tm_mode   = view.findViewById(R.id.rg_tm_type)
        this.rg_tm_time_inter   = view.findViewById(R.id.rg_tm_timer_inter)
        this.btn_goback = view.findViewById(R.id.btn_tm_goback)

        var tm_checked:Int = 2
        // With nothing saved, the default is 2 when VoiceManager.m_initilization is 1 and 3
        // otherwise, so the AI voice button starts checked.
        if(VoiceManager.m_initilization==1){
            tm_checked= m_sp.getString("str_tm_mode","2")!!.toInt()
        }
        else{
            tm_checked= m_sp.getString("str_tm_mode","3")!!.toInt()
        }

        when (tm_checked)
        {
            0->this.rg_tm_mode.check(R.id.rb_vi)
            1->this.rg_tm_mode.check(R.id.rb_lvoice)
            2->this.rg_tm_mode.check(R.id.rb_aivoice)
            3->this.rg_tm_mode.check(R.id.rb_aivoice)
        }

        // Non-numeric stored values throw; numbers outside 0 to 2 leave no interval checked.
        val tm_inter = m_sp.getString("str_tm_inter","0")!!.toInt()
        when (tm_inter)
        {
            0->this.rg_tm_time_inter.check(R.id.rb_1)
            1->this.rg_tm_time_inter.check(R.id.rb_2)
            2->this.rg_tm_time_inter.check(R.id.rb_3)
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
        // Restores the opacity lowered in the constructor before the window closes.
        m_flayout.alpha = 1f
        super.dismiss()
    }
}
