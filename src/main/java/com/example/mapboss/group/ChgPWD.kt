/*
 * Runs the password-change request on the IO dispatcher; strNpass is stored locally only when the
 * server reports success.
 */
package com.example.mapboss.group

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal  suspend fun chgPWD(
    murl: URL,
    strNpass: String
) {
    withContext(Dispatchers.IO) {
        chgPWDRequest(murl,strNpass)
    }
}
