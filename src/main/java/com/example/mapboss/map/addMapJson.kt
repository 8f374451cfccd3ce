/*
 * Status fields plus a MapID result, named as in the JSON reply.
 */
package com.example.mapboss.map

data class addMapJson(
    val success: Boolean,
    val message: String,
    val error_code: String,
    val result: MapID
)
