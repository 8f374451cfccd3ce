package com.example.mapboss.group

import com.squareup.moshi.Moshi

import java.net.URL

    internal fun approveUWRequest(murl: URL) {
        val json: String


        // Only the read is caught; a parse failure throws to the caller, and CreateWebService sets
        // m_CSRuning to 2.
        try {
            json= murl.readBytes().toString(Charsets.UTF_8)
        }catch (e: Exception){
            println("Can't connect to server.")
            GroupManager.m_CSRuning=2
            return
        }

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
        }

        // Reached for any parsed reply, so 3 does not imply error_code was 0.
        GroupManager.m_CSRuning=3
        return
    }
