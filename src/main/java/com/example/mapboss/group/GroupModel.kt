/*
 * Mutable record of one group: id, name, key, member and map counts.
 */
package com.example.mapboss.group

class GroupModel (
    var group_id: Int,
    var group_name: String,
    var group_key: String,
    var mem_num: Int,
    var map_num: Int
    ){
}
