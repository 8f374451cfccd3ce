/*
 * Response shape for a user query, with the user details nested in result.
 */
package com.example.mapboss.userauth

data class queryUserJson(
    val success: Boolean,
    val message: String,
    val error_code: String,
    val result: Result
)
