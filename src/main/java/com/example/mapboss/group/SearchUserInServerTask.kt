/*
 * Runs SearchUserInServerWork on the IO dispatcher, suspending the caller until its blocking
 * request and local save finish.
 */
package com.example.mapboss.group

import kotlin.jvm.internal.Ref
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SearchUserInServerTask(private val json: Ref.ObjectRef<String>, private val murl: Ref.ObjectRef<URL>) {

    suspend fun run() {
        withContext(Dispatchers.IO) {
            SearchUserInServerWork(json, murl).run()
        }
    }
}
