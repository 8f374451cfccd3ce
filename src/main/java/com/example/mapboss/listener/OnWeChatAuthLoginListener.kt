package com.example.mapboss.listener

import com.example.mapboss.net.response.AccessTokenInfo
import com.example.mapboss.net.response.WeChatUserInfo

interface OnWeChatAuthLoginListener {
    fun onWeChatAuthLoginStart()
    fun onWeChatAuthLoginSuccess(accessTokenInfo: AccessTokenInfo?, weChatUserInfo: WeChatUserInfo?)
    fun onWeChatAuthLoginAuthDenied()
    fun onWeChatAuthLoginCancel()
    /**
     * Both may be null: an error can arrive without a code or a message.
     */
    fun onWeChatAuthLoginError(errorCode: Int?, errorMessage: String?)
    fun onNotInstall()
}
