/*
 * Same status fields as changePWDJason, plus an AGList result.
 */
package com.example.mapboss.group

data class queryAGroupJson(
    val success: Boolean,
    val message: String,
    val error_code: String,
    val result: AGList
)
