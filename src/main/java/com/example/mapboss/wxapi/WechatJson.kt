/*
 * Data holder for a reply with success flag, message, error code and result.
 */
package com.example.mapboss.wxapi

data class WechatJson(val success: Boolean,
                      val message: String,
                      val error_code: String,
                      val result: wechatPay
)
