package com.example.mapboss.wxapi

/**
 * The m_ prefix is needed because "package" is a reserved Kotlin keyword.
 */
data class wechatPay constructor(var appid:String,var partnerid:String,var prepayid:String,
var m_package:String,var noncestr:String,var timestamp:String,var sign:String){
}
