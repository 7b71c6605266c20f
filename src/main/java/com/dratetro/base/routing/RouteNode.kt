/*
 * A route point with coordinates, an optional floor, a turn angle and a landmark slot.
 */
package com.dratetro.base.routing

interface RouteNode {
    val latitude: Double
    val longitude: Double
    val floor: Int?
    val angle: Double
    fun setLandMark(landmark: Landmark?)
}
