/*
 * Status fields plus a Wlist result that wraps the MemList array.
 */
package com.example.mapboss.group

data class queryUWListJson(
    val success: Boolean,
    val message: String,
    val error_code: String,
    val result: Wlist
)
