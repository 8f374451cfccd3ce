/*
 * Mutable record with the same id, name and nname fields as MemList.
 */
package com.example.mapboss.group

class MemListModel (
    var user_id: Int,
    var user_name: String,
    var user_nname: String
){
}
