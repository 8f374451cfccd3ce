/*
 * User details in a response; constructing it without arguments gives user_id and user_type of
 * -255 and an empty user_etime.
 */
package com.example.mapboss.userauth

data class Result(
    val user_id: Int = -255,
    val user_type: Int = -255,
    val user_etime: String = ""
)
