package com.example.mapboss

import android.content.Context
import com.example.mapboss.listener.IPaymentParams
import com.example.mapboss.listener.OnWeChatAuthLoginListener
import com.example.mapboss.listener.OnWeChatPaymentListener
import com.example.mapboss.listener.OnWeChatShareListener
import com.example.mapboss.utils.MetaUtil
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Sends login and payment requests to the WeChat app through the open SDK. WeChat answers by
 * starting wxapi.WXEntryActivity or wxapi.WXPayEntryActivity, which hand the result to the
 * listener kept here and then clear it.
 */
class WeChatBaseHelper(context: Context) {

    companion object {
        var mOnWeChatAuthLoginListener: OnWeChatAuthLoginListener? = null
        var mOnWeChatShareListener: OnWeChatShareListener? = null
        var mOnWeChatPaymentListener: OnWeChatPaymentListener? = null
    }

    private val mWXApi: IWXAPI

    init {
        val appId = MetaUtil.getWeChatAppId(context)
        mWXApi = WXAPIFactory.createWXAPI(context, appId, true)
        mWXApi.registerApp(appId)
    }

    /**
     * 微信授权登录
     */
    fun authLogin(listener: OnWeChatAuthLoginListener) {
        mOnWeChatAuthLoginListener = listener
        listener.onWeChatAuthLoginStart()
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "mapboss_login"
        mWXApi.sendReq(req)
    }

    /**
     * 微信支付, with the parameters of the order that the server prepared
     */
    fun payment(params: IPaymentParams, listener: OnWeChatPaymentListener) {
        mOnWeChatPaymentListener = listener
        listener.onWeChatPaymentStart()
        val req = PayReq()
        req.appId = params.onAppId()
        req.partnerId = params.onPartnerId()
        req.prepayId = params.onPrepayId()
        req.packageValue = params.onPackageValue()
        req.nonceStr = params.onNonceStr()
        req.timeStamp = params.onTimeStamp()
        req.sign = params.onSign()
        mWXApi.sendReq(req)
    }
}
