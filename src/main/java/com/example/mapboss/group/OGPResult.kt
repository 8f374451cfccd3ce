/*
 * Immutable group record carrying its member array; group_id defaults to -556, and the Array field
 * compares by reference in data-class equals.
 */
package com.example.mapboss.group

data class OGPResult (val group_id: Int = -556,
                      val group_name: String,
                      val group_key: String,
                      val mem_num: Int,
                      val map_num: Int,
                      val mem: Array<MemList>

)
