/*
 * Maps each scene kind to a fixed integer code, 0 through 3, held in type.
 */
package com.example.mapboss.enums

enum class Scene(val type: Int) {
    Session(0),
    Timeline(1),
    Favorite(2),
    SpecifiedContact(3);
}
