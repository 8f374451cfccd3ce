/*
 * Fetches a URL on the IO dispatcher, parses the reply with Moshi as queryOwnedGPJson, and prints
 * whether error_code is zero. It reports progress through the shared GroupManager.m_CSRuning flag.
 */
package com.example.mapboss.group

import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

suspend fun addOwnedGroup(murl: URL) {
    withContext(Dispatchers.IO) {
        var json: String

        try {
            json = murl.readText()
        } catch (e: Exception) {
            // A failed read ends the call here with status 2, so no parse is attempted.
            GroupManager.m_CSRuning = 2
            return@withContext
        }
        println("Quer result......................")
        println(json)

        val m_moshi = Moshi.Builder().build()
        val m_jsonAd = m_moshi.adapter(queryOwnedGPJson::class.java)
        println(json)

        val m_result = m_jsonAd.fromJson(json)
        // A null parse result or a non-numeric error_code throws here, and CreateWebService then
        // sets m_CSRuning to 2.
        if (m_result!!.error_code.toInt() == 0) {
            println("add new group info succeeded.")
        } else {
            println("add new group failed.")
            println(m_result.message)
        }
        // Set to 3 for both zero and non-zero error_code, because only a decoded reply reaches
        // this line.
        GroupManager.m_CSRuning = 3
    }
}
