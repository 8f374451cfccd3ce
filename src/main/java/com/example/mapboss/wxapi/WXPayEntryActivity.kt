/*
 * Receives WeChat SDK payment results and forwards each one to the payment listener kept on
 * WeChatBaseHelper. onCreate creates an API object with the app id from MetaUtil and hands it the
 * launching intent, so the SDK calls onResp here. Only pay-type responses are handled. For each
 * one, the listener hears exactly one of four callbacks and is then cleared. The activity finishes
 * on resume.
 */
package com.example.mapboss.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.example.mapboss.WeChatBaseHelper
import com.example.mapboss.utils.Logger
import com.example.mapboss.utils.MetaUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.MalformedURLException

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        private val TAG = WXPayEntryActivity::class.java.simpleName
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mWXApi = WXAPIFactory.createWXAPI(this, MetaUtil.getWeChatAppId(applicationContext), true)
        mWXApi.handleIntent(intent, this)
        Logger.i(TAG, "onCreate WeChatAppId = " + MetaUtil.getWeChatAppId(applicationContext))
    }

    @Throws(MalformedURLException::class)
    override fun onResp(baseResp: BaseResp?) {
        Logger.i(TAG, "onResp($baseResp)")
        // A null response, or any other type, matches no branch and leaves the payment listener
        // set.
        when (baseResp?.type) {
            // payment response
            ConstantsAPI.COMMAND_PAY_BY_WX -> {
                when (baseResp.errCode) {
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        WeChatBaseHelper.mOnWeChatPaymentListener?.onWeChatPaymentAuthDenied()
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        WeChatBaseHelper.mOnWeChatPaymentListener?.onWeChatPaymentCancel()
                    }
                    BaseResp.ErrCode.ERR_OK -> {
                        WeChatBaseHelper.mOnWeChatPaymentListener?.onWeChatPaymentSuccess()
                    }
                    else -> {
                        // Any unrecognized errCode is logged and passed on together with the SDK's
                        // errStr.
                        var errCode = baseResp.errCode
                        var errStr = baseResp.errStr
                        Logger.i(TAG, "errCode = $errCode  errStr = $errStr")
                        WeChatBaseHelper.mOnWeChatPaymentListener?.onWeChatPaymentError(errCode, errStr)
                    }
                }
                // Cleared after every pay outcome, so the next payment needs a fresh listener and
                // a late duplicate reply reaches nothing.
                WeChatBaseHelper.mOnWeChatPaymentListener = null
            }
        }
    }

    override fun onReq(baseReq: BaseReq?) {
        Logger.i(TAG, "onReq($baseReq)")
    }

    override fun onResume() {
        super.onResume()
        Logger.i(TAG, "onResume")
        // Finishing at once means this activity never stays visible after it dispatches the
        // result.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.i(TAG, "onActivityResult($requestCode, $resultCode, $data)")
        super.onActivityResult(requestCode, resultCode, data)
    }

}
