/*
 * Lets the user pick one of three interval options in a popup and stores the choice as "0", "1" or
 * "2" under the preference key str_ft_inter. The constructor first reads the saved value to
 * pre-check a radio button. Only then does it attach the listener that writes changes back. It
 * also dims the host's map frame, which dismiss restores.
 */
package com.example.mapboss.mpopwindow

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
import com.example.mapboss.R

class SetFTimeInter(mContext: Activity, sp: SharedPreferences?, itemsOnClick: View.OnClickListener) //使用View.OnClickListener的好处就是可以定义不同响应的button对应不同的监听器实现
    : PopupWindow() {
    var m_actx:Activity = mContext
    var view:View

    lateinit var rg_ft_time_inter:RadioGroup //time interver
    private lateinit var btn_goback:Button
    /**
     * Initialized before the init block runs, so initView can read it; a null sp throws here.
     */
    var m_sp: SharedPreferences = sp!!

    init {
        val inflater = LayoutInflater.from(mContext)
        //加载布局
        view = inflater.inflate(R.layout.pwd_ftsetting, null)
        // initView runs before the listener is attached, so pre-checking the saved button does not
        // write the value back.
        initView()
        btn_goback.setOnClickListener(itemsOnClick)
        rg_ft_time_inter.setOnCheckedChangeListener { group, checkedId ->
            when(checkedId){
                // The buttons map in reverse order: rb_1 stores "2", rb_2 "1" and rb_3 "0";
                // initView applies the same mapping backwards.
                R.id.rb_1 -> { m_sp.edit().putString("str_ft_inter", "2").apply() }
                R.id.rb_2 -> { m_sp.edit().putString("str_ft_inter", "1").apply() }
                R.id.rb_3 -> { m_sp.edit().putString("str_ft_inter", "0").apply() }
            }
        }

        //下面添加设置好点击外部消失
        setOutsideTouchable(true)
        //设置好View
        contentView = view

        val d: Int = Resources.getSystem().displayMetrics.widthPixels

        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // This is 80% of screen width, truncated: a 1080 px wide display gives 864 px.
        width = (d * 0.8).toInt()

        //背景渐变i
        //通过findviewByid获得布局id然后拿控件来操作
        var m_flayout: FrameLayout
        try{
            m_flayout = mContext.findViewById(R.id.act_allmap)
        }catch (e:Exception){
            m_flayout = mContext.findViewById(R.id.act_selmap)
        }
        m_flayout.setAlpha(0.1f)

        //设置popwindow的可获得焦点，使得可以获取点击消息。
        setFocusable(true)
    }

    private fun initView(){
        rg_ft_time_inter = view.findViewById(R.id.rg_ft_timer_inter)
        btn_goback = view.findViewById(R.id.btn_ft_goback)

        //默认连续跟随  0
        val tm_checked = m_sp.getString("str_ft_inter", "0")!!.toInt()
        when(tm_checked){
            0 -> rg_ft_time_inter.check(R.id.rb_3)
            1 -> rg_ft_time_inter.check(R.id.rb_2)
            2 -> rg_ft_time_inter.check(R.id.rb_1)
        }
    }

    override fun dismiss() {
        var m_flayout:FrameLayout
        try{
            m_flayout = m_actx.findViewById(R.id.act_allmap)
        }catch (e:Exception){
            m_flayout = m_actx.findViewById(R.id.act_selmap)
        }
        m_flayout.setAlpha(1f)
        super.dismiss()
    }
}
