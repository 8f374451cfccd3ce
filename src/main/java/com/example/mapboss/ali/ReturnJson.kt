/*
 * Pairs the app-pay response object with its signature and signature type.
 */
package com.example.mapboss.ali

data class ReturnJson(
    val alipay_trade_app_pay_response: AliPayRsponse,
    val sign: String,
    val sign_type: String

    )
