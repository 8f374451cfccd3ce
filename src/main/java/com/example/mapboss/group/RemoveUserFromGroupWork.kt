/*
 * Reads the URL's response into the shared json ref, parses it as addMapJson and prints the
 * outcome. It then reports progress through GroupManager.m_CSRuning.
 */
package com.example.mapboss.group

import com.example.mapboss.map.addMapJson
import com.squareup.moshi.Moshi
import kotlin.jvm.internal.Ref
import java.net.URL

class RemoveUserFromGroupWork(private val json: Ref.ObjectRef<String>, private val murl: Ref.ObjectRef<URL>) {

    fun run() {

        try{
            json.element = murl.element.readText()
        } catch(e: Exception) {
            // Status 2 marks a failed connection; the return skips parsing, so status 3 is not set
            // on this path.
            GroupManager.m_CSRuning = 2
            println("Can't connect to server.")
            return
        }
        println("Quer result......................")
        println(json.element)

        //Parse the JSON response
        val m_moshi = Moshi.Builder().build()
        val m_jsonAd = m_moshi.adapter(addMapJson::class.java)

        println(json.element)
        val m_result : addMapJson = m_jsonAd.fromJson(json.element)!!
        // error_code is converted with toInt(), and zero is the only value treated as success.
        if(m_result.error_code.toInt() == 0) {
            println("delete user from group succeeded.")
            println(m_result)
        } else {
            println("delete user from group failed.")
            println(m_result.message)
        }

        // Reached after either branch, so 3 means the request finished, not that the removal
        // succeeded.
        GroupManager.m_CSRuning = 3
    }
}
