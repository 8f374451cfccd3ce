/*
 * Checks whether a package named com.tencent.mm is among the installed packages, and returns false
 * if the lookup throws.
 */
package com.example.mapboss.utils

import android.content.Context

object AppUtils {
    @JvmStatic
    fun isWeChatInstalled(context: Context): Boolean {
        var result = false
        try {
            val pm = context.applicationContext.packageManager
            val info = pm.getInstalledPackages(0)
            // The loop keeps scanning after a match, and result only ever changes from false to
            // true.
            for (i in info.indices) {
                val pn = info[i].packageName
                if ("com.tencent.mm" == pn) {
                    result = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
