/*
 * Reports a WeChat share's progress, passing the SDK response to every outcome callback.
 */
package com.example.mapboss.listener

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX

interface OnWeChatShareListener {
    fun onWeChatShareStart()
    fun onWeChatShareSuccess(resp: SendMessageToWX.Resp)
    fun onWeChatShareAuthDenied(resp: SendMessageToWX.Resp)
    fun onWeChatShareCancel(resp: SendMessageToWX.Resp)
    fun onWeChatShareSentFailed(resp: SendMessageToWX.Resp)
    /**
     * Only the error callback accepts a null response.
     */
    fun onWeChatShareError(resp: SendMessageToWX.Resp?)
    fun onNotInstall()
}
