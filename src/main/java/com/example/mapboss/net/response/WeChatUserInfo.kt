package com.example.mapboss.net.response

import java.io.Serializable

/**
 * 说明：sns/userinfo 返回的用户信息
 * nickname	普通用户昵称
 * unionid	用户统一标识，本应用用作登录名
 *
 */
class WeChatUserInfo : WeChatBaseResponseInfo(), Serializable {
    var nickname: String? = null
        private set

    var unionid: String? = null
        private set

    // 是否成功: the unionid is what the app logs in with, so an answer without it is a failure.
    fun isSuccess(): Boolean {
        return !this.unionid.isNullOrEmpty()
    }

    override fun toString(): String {
        return "WeChatUserInfo(nickname=$nickname, unionid=$unionid, errcode=${super.errcode}, errmsg=${super.errmsg})"
    }
}
