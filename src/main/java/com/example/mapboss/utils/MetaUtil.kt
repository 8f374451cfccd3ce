package com.example.mapboss.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the WeChat app id and secret from the <meta-data> entries of AndroidManifest.xml, so they
 * stay out of the code. Null when the entry is missing.
 */
object MetaUtil {
    @JvmStatic
    fun getWeChatAppId(context: Context): String? {
        return getMetaData(context, "WECHAT_APP_ID")
    }

    @JvmStatic
    fun getWeChatSecret(context: Context): String? {
        return getMetaData(context, "WECHAT_APP_SECRET")
    }

    private fun getMetaData(context: Context, key: String): String? {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString(key)
    }
}
