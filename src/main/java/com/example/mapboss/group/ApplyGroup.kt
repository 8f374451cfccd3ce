package com.example.mapboss.group

import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

suspend fun applyGroup(murl: URL) {
    withContext(Dispatchers.IO) {
        var json: String

        try {
            // Runs on the IO dispatcher because readText blocks.
            json = murl.readText()
        } catch (e: Exception) {
            // 2 marks a failed read; parsing is skipped.
            GroupManager.m_CSRuning = 2
            println("Can't connect to server.")
            return@withContext
        }
        println("Quer result......................")
        println(json)

        val m_moshi = Moshi.Builder().build()
        val m_jsonAd = m_moshi.adapter(queryUWListJson::class.java)
        println(json)

        val m_result = m_jsonAd.fromJson(json)
        // A null parse result or a non-numeric error_code throws here, so m_CSRuning never reaches
        // 3.
        if (m_result!!.error_code.toString().toInt() == 0) {
            println("approve uw info succeeded.")
            println(m_result)
        } else {
            println("approve uw info failed.")
            println(m_result.message)
        }
        // 3 is set whether error_code is 0 or not.
        GroupManager.m_CSRuning = 3
    }
}
