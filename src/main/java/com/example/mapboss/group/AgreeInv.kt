/*
 * Reads a server reply from the given URL on the IO dispatcher and decodes it with Moshi as
 * queryUWListJson. It then logs the outcome and records status in GroupManager.m_CSRuning: 2 when
 * the read fails and 3 once a reply is decoded.
 */
package com.example.mapboss.group

import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

suspend fun AgreeInv(murl: URL) {
    withContext(Dispatchers.IO) {
        var json: String

        try {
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
            // Prints the whole decoded object through its toString.
            println(m_result)
        } else {
            println("approve uw info failed.")
            println(m_result.message)
        }
        // Reached for both zero and non-zero error_code.
        GroupManager.m_CSRuning = 3
    }
}
