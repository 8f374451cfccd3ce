/*
 * Response shape for an auth update, with status fields only.
 */
package com.example.mapboss.userauth

data class updateUserAuthJson(
    val success: Boolean,
    val message: String,
    val error_code: String
)
