/*
 * Fetches a user search result from the URL into the shared json ref and parses it as
 * queryUWListJson. On a zero error code it replaces the locally stored search list with the
 * result. GroupManager.m_CSRuning is set to 2 when the read fails and to 3 once parsing finishes.
 */
package com.example.mapboss.group

import com.squareup.moshi.Moshi
import kotlin.jvm.internal.Ref
import java.net.URL

class SearchUserInServerWork(private val json: Ref.ObjectRef<String>, private val murl: Ref.ObjectRef<URL>) {

    fun run() {

        try{
            json.element = murl.element.readText()
        } catch(e: Exception) {

            println("Can't connect to server.")
            // Status 2 flags the failed read; since the assignment above threw, json keeps its
            // previous value.
            GroupManager.m_CSRuning = 2
            return
        }
        println("Quer result......................")
        println(json.element)

        //Parse the JSON response
        val m_moshi = Moshi.Builder().build()
        val m_jsonAd = m_moshi.adapter(queryUWListJson::class.java)

        println(json.element)
        val m_result : queryUWListJson = m_jsonAd.fromJson(json.element)!!
        if(m_result.error_code.toInt() == 0) {
            println("Download uwlist info succeeded.")
            println(m_result)

            // Delete user list then save received data to local DB
            GroupManager.DeleteSearchlist()
            GroupManager.SaveToLocalSearchList(m_result.result)
            
        } else {
            println("Download group info failed.")
            println(m_result.message)
        }

        GroupManager.m_CSRuning = 3
    }
}
