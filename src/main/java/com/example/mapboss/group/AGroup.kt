/*
 * Mutable record of one group: its id and name, owner id and name, and member and map counts.
 */
package com.example.mapboss.group

data class AGroup(
    var group_id: Int,
    var group_name: String,
    var owner_id: Int,
    var group_owner_name: String,
    var mem_num: Int,
    var map_num: Int
)
