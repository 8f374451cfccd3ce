/*
 * Wraps the downloadMap array; equals compares the array by reference.
 */
package com.example.mapboss.map

data class map(
    val map: Array<downloadMap>)
