package com.example.mapboss.group

import com.squareup.moshi.Moshi

import java.net.URL

        internal fun chgPWDRequest(
            murl: URL,
            strNpass: String
        ) {
        val json: String

        // Only the read is caught; a malformed or null reply throws out of here, and
        // CreateWebService sets m_CSRuning to 2.
        try {
            json = murl.readBytes().toString(Charsets.UTF_8)
        } catch (e: Exception){
            GroupManager.m_CSRuning=2
            println("Can't connect to server.")
            return
        }

        println("Quer result......................")
        println(json)

        // Create Moshi
        val m_moshi = Moshi.Builder().build()

        // Try to decode json
        val m_jsonAd = m_moshi.adapter(changePWDJason::class.java)
        println(json)
        val m_result: changePWDJason = m_jsonAd.fromJson(json)!!

        // Check the server's error code.
        if( m_result.error_code.toInt() ==0 ) {
            println("change password succeeded.")
            println(m_result)

            // Save the new password to the SQLite DB.
            GroupManager.m_groupDBHelper.chgPWD(strNpass)
        }else{
            println("approve uw info failed.")
            println(m_result.message)
        }

        GroupManager.m_CSRuning=3


        return
    }
