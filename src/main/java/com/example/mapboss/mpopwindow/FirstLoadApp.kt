package com.example.mapboss.mpopwindow

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.mapboss.R

class FirstLoadApp(mContext:Activity,
                 itemsOnClick:View.OnClickListener?,
                 mPrivacySpanClick:ClickableSpan,
                 mAgreementSpanClick:ClickableSpan):PopupWindow() {

    var m_CT:Context = mContext
    var view: View = LayoutInflater.from(mContext).inflate(R.layout.pwd_firstloadapp,null)
    var m_actx:Activity = mContext

    lateinit var btn_back:  Button
    lateinit var btn_agree: Button
    lateinit var tv_content: TextView

    init {
        initControls(view)
        btn_back.setOnClickListener(itemsOnClick)
        btn_agree.setOnClickListener(itemsOnClick)
        // setText needs tv_content, so it has to run after initControls.
        setText(mPrivacySpanClick,mAgreementSpanClick)

        setOutsideTouchable(true)
        contentView = view

        val d = Resources.getSystem().displayMetrics
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = d.widthPixels

        isFocusable = true

    }

    private fun initControls(view: View?){
        tv_content = view!!.findViewById(R.id.tv_first_content)
        // btn_back is bound to the view whose id is tv_first_disagree, so the caller's listener
        // sees the disagree button as this view.
        btn_back = view.findViewById(R.id.tv_first_disagree)
        btn_agree = view.findViewById(R.id.tv_firts_agree)
    }

    override fun dismiss() {
        super.dismiss()

    }

    private fun setText(mPrivacySpanClick:ClickableSpan,
                        mAgreementSpanClick:ClickableSpan
    ){
        // The builder starts with the plain word meaning agree, and the two titles are appended to
        // it as separate spans.
        val spanBuilder = SpannableStringBuilder("同意")
        var span: SpannableString

        // A new SpannableString is made for each title, so each span covers only its own title.
        // Both spans run from 0 to the title's length.
        span = SpannableString("服务协议")
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended right after a title from picking up that
        // title's click and colour.
        span.setSpan(
            mAgreementSpanClick,
            0,
            span.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        span.setSpan(
            ForegroundColorSpan(Color.parseColor("#D1894A")),
            0,
            span.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The final text has 2 + 4 + 1 + 4 = 11 characters. After appending, the agreement span
        // covers positions 2 to 6 and the privacy span covers 7 to 11.
        spanBuilder.append(span)

        spanBuilder.append("与")

        span = SpannableString("隐私政策")
        span.setSpan(
            mPrivacySpanClick,
            0,
            span.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        span.setSpan(
            ForegroundColorSpan(Color.parseColor("#D1894A")),
            0,
            span.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spanBuilder.append(span)

        // Without LinkMovementMethod, taps on the text would not reach the ClickableSpans.
        tv_content.movementMethod = LinkMovementMethod.getInstance()
        tv_content.text = spanBuilder
        //移除textView点击之后的灰色背景
        tv_content.highlightColor = ContextCompat.getColor(m_CT,R.color.transparent)
    }
}
