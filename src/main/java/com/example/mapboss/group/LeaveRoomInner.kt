/*
 * Sends the leave request by reading the URL held in murl, keeps the raw reply in json for the
 * caller, and decodes it as mapIDInGroupJson. On a zero error_code, each map whose ID the reply
 * lists is removed through MapManager; otherwise the server message is printed.
 * GroupManager.m_CSRuning ends at 2 after a failed read or at 3 after decoding.
 */
package com.example.mapboss.group

import com.example.mapboss.map.MapManager
import com.example.mapboss.map.mapIDInGroupJson
import com.squareup.moshi.Moshi
import java.net.URL
import kotlin.jvm.internal.Ref

fun leaveRoomInner(json: Ref.ObjectRef<String>, murl: Ref.ObjectRef<URL>  ){
    try {
        // Unlike the other requests, status is not set to 1 here (GroupManager.leaveRoom does), only
        // to 2 on failure or 3 at the end.
        json.element = String(murl.element.readBytes(), Charsets.UTF_8)
    } catch (e: Exception) {
        GroupManager.m_CSRuning = 2
        println("Can't connect to server.")
        return
    }
    println("Quer result......................")
    println( json.element  )
    val m_moshi = Moshi.Builder().build()
    val m_jsonAd = m_moshi.adapter(mapIDInGroupJson::class.java)
    val m_result = m_jsonAd.fromJson( json.element)

    println("Quer Json result......................")
    println( m_result?.result?.mapID_list  )
    if(m_result!!.error_code.toInt()==0){
        // An empty ID list skips the MapManager call entirely.
        if( m_result.result.mapID_list.size>0)
            MapManager.deleteMapsbyMapIDList(m_result.result.mapID_list)
        println("leave room  succeeded.")
        println(m_result)
    }else{
        println("leave room failed.")
        println(m_result.message)
    }
    GroupManager.m_CSRuning =3;
}
