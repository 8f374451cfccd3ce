package com.example.mapboss.net.response

import java.io.Serializable

/**
 * 说明：
 * access_token	接口调用凭证
 * expires_in	access_token接口调用凭证超时时间，单位（秒）
 * refresh_token	用户刷新access_token
 * openid	授权用户唯一标识
 * scope	用户授权的作用域，使用逗号（,）分隔
 * unionid	当且仅当该网站应用已获得该用户的userinfo授权时，才会出现该字段。
 *
 */
class AccessTokenInfo : WeChatBaseResponseInfo(), Serializable {

    /**
     * Setters are private; values come from Gson, which writes fields by reflection.
     */
    var access_token :String? = null
        private set

    /**
     * Seconds; stays 0 when the response has no expires_in.
     */
    var expires_in :Long = 0L
        private set

    var refresh_token :String? = null
        private set

    var openid :String? = null
        private set

    var scope :String? = null
        private set

    var unionid: String? = null
        private set
    // 是否成功
    fun isSuccess(): Boolean {
        // The result depends only on access_token being non-empty.
        if(this.access_token.isNullOrEmpty()) {
            return false
        }
        return true
    }

    override fun toString(): String {
        return "AccessTokenInfo(access_token=$access_token, expires_in=$expires_in, refresh_token=$refresh_token, openid=$openid, scope=$scope, unionid=$unionid, errcode=${super.errcode}, errmsg=${super.errmsg})"
    }


}
