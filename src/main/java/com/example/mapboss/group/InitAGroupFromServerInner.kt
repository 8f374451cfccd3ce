/*
 * Downloads the reply from the URL held in murl and leaves the raw text in json for the caller.
 * The reply is decoded as queryAGroupJson; a zero error_code clears the local AG list and saves
 * the result in its place. GroupManager.m_CSRuning lets other code poll progress.
 */
package com.example.mapboss.group

import com.squareup.moshi.Moshi
import java.net.URL
import kotlin.jvm.internal.Ref

fun initAGroupFromServerInner(json: Ref.ObjectRef<String>, murl: Ref.ObjectRef<URL>  ){
    try {
        // status: 1 = running, 2 = connection failed, 3 = finished
        GroupManager.m_CSRuning=1
        json.element=String(murl.element.readBytes(), Charsets.UTF_8)

    } catch (e: Exception) {
        println("Can't connect to server.")
        GroupManager.m_CSRuning =2;
        return
    }
    println("Quer result......................")
    println( json.element  )
    val m_moshi = Moshi.Builder().build()
    val m_jsonAd = m_moshi.adapter(queryAGroupJson::class.java)
    println( json.element  )
    val m_result = m_jsonAd.fromJson( json.element)!!
    if(m_result.error_code.toInt()==0){
        println("approve uw info succeeded.")
        println(m_result)
        // Deleting before saving means the server result replaces the local list rather than
        // merging into it.
        GroupManager.DeleteAGList()
        GroupManager.SaveToLocalAGList(m_result.result)
    }else{
        println("approve uw info failed.")
        println(m_result.message)
    }
    GroupManager.m_CSRuning =3;
}
