/*
 * Offers a choice between two sign-up buttons in a full-width popup whose checkbox label carries
 * tappable links to a user agreement and a privacy policy. The caller supplies one click listener
 * for both buttons and the two ClickableSpan handlers for the links, and initCheckBox builds the
 * label from them. As in the other popups, opening dims the host's map frame to alpha 0.1, and
 * dismiss sets it back to 1 before closing.
 */
package com.example.mapboss.mpopwindow

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.mapboss.R

class UserRegMode(mContext: Activity, itemsOnClick: View.OnClickListener, m_agreement: ClickableSpan, m_privacy: ClickableSpan)
    :PopupWindow() {
    private lateinit var view:View
    lateinit var m_actx:Activity
    lateinit var m_CT: Context

    private lateinit var btn_wechat: Button
    private lateinit var btn_phone:Button
    var chk_ap:CheckBox

    init {
        // m_CT must be assigned before initCheckBox, which uses it to resolve the highlight color.
        m_CT = mContext
        m_actx = mContext
        val inflater = LayoutInflater.from(mContext)
        //加载布局
        view = inflater.inflate(R.layout.pwd_nusrrg, null)

        btn_phone = view.findViewById(R.id.btn_usrrg_phone)
        btn_wechat = view.findViewById(R.id.btn_usrrg_wechat)
        chk_ap = view.findViewById(R.id.chk_usrrg_ap) //协议的checkbox
        // Runs after chk_ap is found, because it writes the spanned label into that view.
        initCheckBox(m_agreement, m_privacy)

        //微信注册登陆，手机注册登陆
        btn_wechat.setOnClickListener(itemsOnClick)
        btn_phone.setOnClickListener(itemsOnClick)

        //下面添加设置好点击外部消失
        setOutsideTouchable(true)
        //设置好View
        contentView = view

        val d: Int = Resources.getSystem().displayMetrics.widthPixels
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        width = d

        //通过findviewByid获得布局id然后拿控件来操作
        var m_flayout: FrameLayout
        // Uses the same lookup order as dismiss, which must find this frame again to undo the
        // dimming.
        try{
            m_flayout = mContext.findViewById(R.id.act_allmap)
        }catch (e:Exception){
            m_flayout = mContext.findViewById(R.id.act_selmap)
        }
        m_flayout.setAlpha(0.1f)

        //设置在popwindow的可获得焦点，使得可以获取点击消息？
        setFocusable(true)
    }

    //初始化checkBox
    private fun initCheckBox(m_agreementspanclick:ClickableSpan, m_privacyspanclick:ClickableSpan){
        val str = "  同意"

        // Builds "  同意《用户协议》和《隐私政策》"; each bracketed title carries its own click span and the same
        // text color across its full length.
        val ssb = SpannableStringBuilder()
        ssb.append(str)

        var span = SpannableString("《用户协议》")
        // EXCLUSIVE_EXCLUSIVE stops the span from growing onto text appended at its edges, so the
        // "和" added next stays plain.
        span.setSpan(m_agreementspanclick, 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(ForegroundColorSpan(Color.parseColor("#D1894A")), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.append(span)
        ssb.append("和")
        span = SpannableString("《隐私政策》")
        span.setSpan(m_privacyspanclick, 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(ForegroundColorSpan(Color.parseColor("#D1894A")), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.append(span)

        // Without LinkMovementMethod, the ClickableSpans would not receive taps.
        chk_ap.movementMethod = LinkMovementMethod.getInstance()
        chk_ap.text = ssb
        chk_ap.setText(ssb, TextView.BufferType.SPANNABLE)
        //去除点击链接时的高亮效果
        chk_ap.highlightColor = ContextCompat.getColor(m_CT, R.color.transparent)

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
