package com.example.mapboss.wxapi

import com.squareup.moshi.Json

/**
 * "package" is a reserved Kotlin keyword, so the property is m_package and reads the JSON key
 * "package" that the server sends.
 */
data class wechatPay constructor(var appid:String,var partnerid:String,var prepayid:String,
@field:Json(name = "package") var m_package:String,var noncestr:String,var timestamp:String,var sign:String){
}
