/*
 * Runs the blocking disapprove-UW request on the IO dispatcher and suspends until it returns or
 * throws.
 */
package com.example.mapboss.group

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal  suspend fun disapproveUW(murl: URL) {
    withContext(Dispatchers.IO) {
        disapproveUWRequest(murl)
    }
}
