/*
 * A point of interest with a display name and the coordinates Landmark measures against.
 */
package com.dratetro.base.routing

interface Tag {
    val displayname: String
    val latitude: Double
    val longitude: Double
}
