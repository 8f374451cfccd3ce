/*
 * Reads the given URL on the IO dispatcher and decodes the reply as queryUWListJson, with the same
 * parsing and logging as AgreeInv. It tracks progress in GroupManager.m_CSRuning.
 */
package com.example.mapboss.group

import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

suspend fun InvUser(murl: URL) {
    withContext(Dispatchers.IO) {
        var json: String

        try {
            // Set to 1 before the read, unlike the other request functions here, so the flag shows
            // 1 while the read is pending.
            GroupManager.m_CSRuning = 1
            json = murl.readText()
        } catch (e: Exception) {
            println("Can't connect to server.")
            GroupManager.m_CSRuning = 2
            return@withContext
        }
        println("Quer result......................")
        println(json)

        val m_moshi = Moshi.Builder().build()
        val m_jsonAd = m_moshi.adapter(queryUWListJson::class.java)
        println(json)

        val m_result = m_jsonAd.fromJson(json)
        // A null parse result or a non-numeric error_code throws here, and CreateWebService then
        // sets m_CSRuning to 2.
        if (m_result!!.error_code.toInt() == 0) {
            println("approve uw info succeeded.")
            println(m_result)
        } else {
            println("approve uw info failed.")
            println(m_result.message)
        }
        // Replaces the 1 with 3 once a reply decodes, whatever its error_code.
        GroupManager.m_CSRuning = 3
    }
}
