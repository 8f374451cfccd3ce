/*
 * Receives a WeChat payment's stages: a start, then one outcome callback, or a not-installed
 * notice.
 */
package com.example.mapboss.listener

import java.net.MalformedURLException

interface OnWeChatPaymentListener {
    fun onWeChatPaymentStart()
    /**
     * These four outcome callbacks declare MalformedURLException, so Java implementations may
     * throw it; start and not-installed may not.
     */
    @Throws(MalformedURLException::class)
    fun onWeChatPaymentSuccess()
    @Throws(MalformedURLException::class)
    fun onWeChatPaymentAuthDenied()
    @Throws(MalformedURLException::class)
    fun onWeChatPaymentCancel()
    @Throws(MalformedURLException::class)
    fun onWeChatPaymentError(errorCode: Int?, errorMessage: String?)
    fun onNotInstall()
}
