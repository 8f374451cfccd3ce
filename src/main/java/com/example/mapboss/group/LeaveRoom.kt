/*
 * Runs leaveRoomInner on the IO dispatcher so the blocking request suspends the caller instead of
 * blocking it.
 */
package com.example.mapboss.group

import java.net.URL
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun leaveRoom(json: Ref.ObjectRef<String>, murl: Ref.ObjectRef<URL>  ){
    withContext(Dispatchers.IO) {
         leaveRoomInner(json,murl)
    }
}
