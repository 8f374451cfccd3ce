package com.example.mapboss.mpopwindow

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import com.example.mapboss.R

class AgreementShow(mContext: Activity,
                    itemsOnClick: View.OnClickListener?,
                    str_url: String
) : PopupWindow() {
    var m_CT: Context = mContext
    var view: View = LayoutInflater.from(mContext).inflate(R.layout.pwd_agreement, null)
    var m_actx: Activity = mContext

    lateinit var btn_back: Button
    lateinit var wbv_agreement: WebView

    init {
        // The page load starts here, during construction, before the popup is shown.
        initControls(view,str_url)
        btn_back.setOnClickListener(itemsOnClick)
        // Outside touches may close this popup, and that path still goes through the overridden
        // dismiss, so the host's opacity is restored either way.
        setOutsideTouchable(true)
        contentView = view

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

        m_flayout.alpha = 0.05f

        isFocusable = true
    }

    private fun initControls(view: View?,str_url: String){
        btn_back = view!!.findViewById(R.id.btn_agreement_goback)
        wbv_agreement = view.findViewById(R.id.wbv_agmnt_view)
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        wbv_agreement.webViewClient = WebViewClient()
        wbv_agreement.loadUrl(str_url)
    }

    override fun dismiss() {
        val m_flayout: FrameLayout =
            try {
                m_actx.findViewById<FrameLayout>(R.id.act_allmap)
            }
            catch ( e: Exception){
                m_actx.findViewById<FrameLayout>(R.id.act_selmap)
            }

        m_flayout.alpha = 1f
        // wbv_agreement is set in initControls during construction, so it is already assigned by
        // the time dismiss can run.
        wbv_agreement.removeAllViews()
        super.dismiss()
    }
}
