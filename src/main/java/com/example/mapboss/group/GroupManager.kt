package com.example.mapboss.group

import com.squareup.moshi.Moshi

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GroupManager {
    suspend fun getGroupInfoFromServer(murl:java.net.URL) {
        // readText blocks on the network, so the read and parse run on the IO dispatcher.
        withContext(Dispatchers.IO){
            var json: String
            try {
                json = murl.readText()
            }

            catch (e:Exception){
                // 2 is set only when the read throws; parse errors below are not caught and
                // propagate without updating m_CSRuning.
                m_CSRuning = 2
                println("Can't' connect to server")
                return@withContext
            }

            println("Quer result......................")
            println(json)
            val m_moshi = Moshi.Builder().build()
            val m_jsonAd = m_moshi.adapter<queryOwnedGPJson>(queryOwnedGPJson::class.java)
            println(json)
            // fromJson throws on malformed JSON, and !! throws if the body is the literal null.
            val m_result = m_jsonAd.fromJson(json)!!

            // toInt throws NumberFormatException if error_code's text is not an integer, e.g.
            // "0.0".
            if(m_result.error_code.toString().toInt() == 0){
                println("Download group info succeeded.")
                // Old rows are deleted only after a successful response, so a failed download
                // leaves local data untouched.
                DeleteGroupInfo()
                SaveToLocal(m_result.result)
            }
            else{
                println("Download group info failed.")
                println(m_result.message)
            }
            // 3 is set after any parsed response, whether error_code is zero or not.
            m_CSRuning = 3
        }

    }

    suspend fun getOWlistFromServer(murl:java.net.URL) {
        withContext(Dispatchers.IO){
            var json: String
            try {
                json = murl.readText()
            }

            catch (e:Exception){
                println("Can't connect to server.")
                m_CSRuning = 2
                return@withContext
            }

            println("Quer result......................")
            println(json)
            val m_moshi = Moshi.Builder().build()
            // The OW list is parsed with the same response type as the UW list.
            val m_jsonAd = m_moshi.adapter<queryUWListJson>(queryUWListJson::class.java)
            println(json)
            val m_result = m_jsonAd.fromJson(json)!!

            if(m_result.error_code.toString().toInt() == 0){
                println("Download uwlist info succeeded.")
                println(m_result)
                DeleteOWlistInfo()
                SaveToLocalOWList(m_result.result)
            }
            else{
                println("Download group info failed.")
                println(m_result.message)
            }
            m_CSRuning = 3
        }

    }


    suspend fun getUWlistFromServer(murl:java.net.URL) {
        withContext(Dispatchers.IO){
            var json: String
            try {
                json = murl.readText()
            }

            catch (e:Exception){
                m_CSRuning = 2
                println("Can't connect to server.")
                return@withContext
            }

            println("Quer result......................")
            println(json)
            val m_moshi = Moshi.Builder().build()
            val m_jsonAd = m_moshi.adapter<queryUWListJson>(queryUWListJson::class.java)
            println(json)
            val m_result = m_jsonAd.fromJson(json)!!

            if(m_result.error_code.toString().toInt() == 0){
                println("Download uwlist info succeeded.")
                println(m_result)
                DeleteUWlistInfo()
                SaveToLocalUWList(m_result.result)
                m_CSRuning = 3
            }
            else{
                println("Download group info failed.")
                println(m_result.message)
            }
            m_CSRuning = 3
        }

    }

    suspend fun initAGroupAppFromServer(murl:URL) {
        withContext(Dispatchers.IO){
            var json: String
            try {
                // Only this method sets 1 before the request starts.
                m_CSRuning=1
                // murl is non-null, so the safe call never short-circuits and this is the response
                // text.
                json = murl ?.readText().toString()
            }

            catch (e:Exception){
                println("Can't connect to server.")
                m_CSRuning = 2
                return@withContext
            }

            println("Quer result......................")
            println(json)
            val m_moshi = Moshi.Builder().build()
            val m_jsonAd = m_moshi.adapter<queryAGroupJson>(queryAGroupJson::class.java)
            println(json)
            val m_result = m_jsonAd.fromJson(json)!!

            if(m_result.error_code.toString().toInt() == 0){
                println("approve uw info succeeded.")
                println(m_result)
                DeleteAGListApp()
                SaveToLocalGAppList(m_result.result)
            }
            else{
                println("approve uw info failed.")
                println(m_result.message)
            }
            m_CSRuning = 3
        }

    }
}
