/*
 * Holds the configured API base URL and 15-second connect, read and write timeouts.
 */
package com.example.mapboss.net

object WeChatHelperNetworkConfig {
    val WECHAT_API_HOST : String get() = com.example.mapboss.BuildConfig.WECHAT_API_HOST

    //超时时间
    const val TIME_OUT_CONNECT = 15L

    //读取时间
    const val TIME_OUT_READ = 15L

    //写入时间
    const val TIME_OUT_WRITE = 15L
}
