/*
 * Holds a MemList array; generated equals compares it by reference.
 */
package com.example.mapboss.group

data class Wlist(
    val mem: Array<MemList>
)
