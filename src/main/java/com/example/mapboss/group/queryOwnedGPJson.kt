/*
 * Same status fields as changePWDJason, plus an OGPResult result.
 */
package com.example.mapboss.group

data class queryOwnedGPJson(
    val success: Boolean,
    val message: String,
    val error_code: String,
    val result: OGPResult
)
