/*
 * Holds a collection of AGroup records in one array-valued property.
 */
package com.example.mapboss.group

data class AGList(
    val aglist : Array<AGroup>
)
