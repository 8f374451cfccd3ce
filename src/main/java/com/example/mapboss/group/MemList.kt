/*
 * Immutable member record; user_id defaults to -556 when omitted.
 */
package com.example.mapboss.group

data class MemList (val user_id: Int = -556,
                    val user_name: String,
                    val user_nname: String
)
