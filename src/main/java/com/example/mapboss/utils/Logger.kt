/*
 * Logs at info level only while WeChatClient.isLoggable is true, and a null message is logged as
 * "null".
 */
package com.example.mapboss.utils

import android.util.Log
import com.example.mapboss.WeChatClient

/**
 * 日志工具, android.util.Log 的封装。
 */
internal object Logger {
    fun i(tag: String, log: String?) {
        if (WeChatClient.isLoggable) {
            Log.i(tag, log.toString())
        }
    }
}
