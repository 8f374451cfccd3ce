/*
 * Moves applyGroupRequest onto the IO dispatcher, off the calling thread.
 */
package com.example.mapboss.group

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal  suspend fun applyGroup(murl: URL) {
    withContext(Dispatchers.IO) {
        applyGroupRequest(murl)
    }
}
