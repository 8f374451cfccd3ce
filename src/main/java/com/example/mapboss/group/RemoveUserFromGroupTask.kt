/*
 * Runs RemoveUserFromGroupWork on the IO dispatcher, suspending the caller until its blocking
 * request and parse finish.
 */
package com.example.mapboss.group

import kotlin.jvm.internal.Ref
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoveUserFromGroupTask(private val json: Ref.ObjectRef<String>, private val murl: Ref.ObjectRef<URL>) {

    suspend fun run() {
        withContext(Dispatchers.IO) {
            RemoveUserFromGroupWork(json ,murl).run()
        }
    }
}
