/*
 * Receives WeChat SDK replies for login authorization and message sharing, and reports each
 * outcome through listener fields held statically on WeChatBaseHelper. onCreate builds an API
 * object with the app id from MetaUtil and hands it the launching intent, so the SDK calls back
 * onResp or onReq on this activity. When a login is granted, the returned code is exchanged for an
 * access token, and then for user info, through two chained network requests before the login
 * listener hears the result. Each listener is set to null once it has been told an outcome, so it
 * fires at most once per request. The activity finishes itself on resume.
 */
package com.example.mapboss.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.example.mapboss.WeChatBaseHelper
import com.example.mapboss.net.WeChatHelperRetrofitManager
import com.example.mapboss.net.response.AccessTokenInfo
import com.example.mapboss.utils.Logger
import com.example.mapboss.utils.MetaUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.rxkotlin.subscribeBy

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        private val TAG = WXEntryActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mWXApi = WXAPIFactory.createWXAPI(this, MetaUtil.getWeChatAppId(applicationContext), true)
        // Passing this activity as the handler is what routes the parsed reply into onResp or
        // onReq below.
        mWXApi.handleIntent(intent, this)
        Logger.i(TAG, "onCreate  WeChatAppId = " + MetaUtil.getWeChatAppId(applicationContext))
    }

    override fun onResp(baseResp: BaseResp?) {
        Logger.i(TAG, "onResp($baseResp)")
        // A null response, or any type other than auth and share, matches no branch, so nothing is
        // reported and no listener is cleared.
        when (baseResp?.type) {
            // auth login response
            ConstantsAPI.COMMAND_SENDAUTH -> {
                // Filled in by the stream below so the success callback can pass the token
                // alongside the user info that is fetched later.
                var weChatAccessToken: AccessTokenInfo? = null
                when (baseResp.errCode) {
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        WeChatBaseHelper.mOnWeChatAuthLoginListener?.onWeChatAuthLoginAuthDenied()
                        WeChatBaseHelper.mOnWeChatAuthLoginListener = null
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        WeChatBaseHelper.mOnWeChatAuthLoginListener?.onWeChatAuthLoginCancel()
                        WeChatBaseHelper.mOnWeChatAuthLoginListener = null
                    }
                    BaseResp.ErrCode.ERR_OK -> {
                        //用户同意
                        var code = (baseResp as? SendAuth.Resp)?.code;
                        val weChatAppId = MetaUtil.getWeChatAppId(applicationContext)
                        val weChatSecret = MetaUtil.getWeChatSecret(applicationContext)
                        // The token request runs first. The filter drops a failed token reply
                        // after reporting its errcode and errmsg, so flatMap only requests user
                        // info with a successful token's access_token and openid. A dropped reply
                        // simply ends the stream, and onComplete then clears the listener. Network
                        // errors from either request go to onError.
                        WeChatHelperRetrofitManager.getAccessToken(weChatAppId, weChatSecret, code).filter { weChatAccessTokenInfo ->
                            weChatAccessToken = weChatAccessTokenInfo
                            val success = weChatAccessToken?.isSuccess() ?: weChatAccessTokenInfo.isSuccess()
                            if (!success) {
                                WeChatBaseHelper.mOnWeChatAuthLoginListener?.onWeChatAuthLoginError(weChatAccessTokenInfo.errcode, weChatAccessTokenInfo.errmsg)
                                WeChatBaseHelper.mOnWeChatAuthLoginListener = null
                            }
                            return@filter success
                        }.flatMap { weChatAccessTokenInfo ->
                            WeChatHelperRetrofitManager.getWeChatUserInfo(weChatAccessTokenInfo.access_token, weChatAccessTokenInfo.openid)
                        }.subscribeBy(
                                onNext = { weChatUserInfo ->
                                    if (weChatUserInfo.isSuccess()) {
                                        // The listener is not cleared here; onComplete does that
                                        // once the stream ends.
                                        WeChatBaseHelper.mOnWeChatAuthLoginListener?.onWeChatAuthLoginSuccess(weChatAccessToken, weChatUserInfo)
                                    } else {
                                        WeChatBaseHelper.mOnWeChatAuthLoginListener?.onWeChatAuthLoginError(weChatUserInfo.errcode, weChatUserInfo.errmsg)
                                    }
                                },
                                onError = {
                                    WeChatBaseHelper.mOnWeChatAuthLoginListener?.onWeChatAuthLoginError(null, it.message)
                                    WeChatBaseHelper.mOnWeChatAuthLoginListener = null
                                    it.printStackTrace()
                                },
                                onComplete = {
                                    WeChatBaseHelper.mOnWeChatAuthLoginListener = null
                                }
                        )
                    }
                    else -> {
                        // Any other errCode is reported with neither a code nor a message.
                        WeChatBaseHelper.mOnWeChatAuthLoginListener?.onWeChatAuthLoginError(null, null)
                        WeChatBaseHelper.mOnWeChatAuthLoginListener = null
                    }
                }
            }

            // share response
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
                // If the cast fails, errCode is null, which falls through to the else branch and
                // reports an error with a null response.
                val sendMsgToWXResponse = baseResp as? SendMessageToWX.Resp
                when (sendMsgToWXResponse?.errCode) {
                    BaseResp.ErrCode.ERR_OK -> WeChatBaseHelper.mOnWeChatShareListener?.onWeChatShareSuccess(sendMsgToWXResponse)
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> WeChatBaseHelper.mOnWeChatShareListener?.onWeChatShareAuthDenied(sendMsgToWXResponse)
                    BaseResp.ErrCode.ERR_USER_CANCEL -> WeChatBaseHelper.mOnWeChatShareListener?.onWeChatShareCancel(sendMsgToWXResponse)
                    BaseResp.ErrCode.ERR_SENT_FAILED -> WeChatBaseHelper.mOnWeChatShareListener?.onWeChatShareSentFailed(sendMsgToWXResponse)
                    else -> WeChatBaseHelper.mOnWeChatShareListener?.onWeChatShareError(sendMsgToWXResponse)
                }
                // Cleared after every share outcome so that a later reply cannot reach a stale
                // listener.
                WeChatBaseHelper.mOnWeChatShareListener = null
            }
        }
    }

    override fun onReq(baseReq: BaseReq?) {
        Logger.i(TAG, "onReq($baseReq)")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.i(TAG, "onActivityResult($requestCode, $resultCode, $data)")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        Logger.i(TAG, "onResume()")
        // Finishing on resume keeps this activity off screen. The token requests started in onResp
        // keep running and report through the static listener.
        finish()
    }
}
