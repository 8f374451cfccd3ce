/*
 * Shared errcode and errmsg fields; their private setters leave filling them to Gson.
 */
package com.example.mapboss.net.response

import java.io.Serializable

/**
 * 说明： 请求返回公共参数
 *
 */
open class WeChatBaseResponseInfo () : Serializable {
    // 微信返回错误码
    var errcode: Int? = null
        private set

    var errmsg: String? = null
        private set
}
