package com.example.mapboss.group

import com.squareup.moshi.Moshi

import java.net.URL

    internal fun applyGroupRequest(murl: URL) {
        val json: String


        // Parsing is inside the try too, so a reply that fails to parse also ends in state 2.
        try {
            json= murl.readBytes().toString(Charsets.UTF_8)
            println("Quer result......................")
            println(json)

            // Create Moshi
            val m_moshi = Moshi.Builder().build()

            val m_jsonAd = m_moshi.adapter(queryUWListJson::class.java)
            println(json)
            val m_result: queryUWListJson = m_jsonAd.fromJson(json)!!

            // Check the server's error code.
            if( m_result.error_code.toInt()==0 ) {
                println("approve uw info succeeded.")
                println(m_result)
            }else{
                println("approve uw info failed.")
                println(m_result.message)
                GroupManager.m_CSRuning=2
                return
            }
        }catch (e: Exception){
            println("Can't connect to server.")
            GroupManager.m_CSRuning=2
            return
        }

        // State 3 means the server took the application; 2 that it refused it or could not be read.
        GroupManager.m_CSRuning=3
        return
    }
