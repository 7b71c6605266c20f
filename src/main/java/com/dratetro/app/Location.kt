/*
 * Holds a geographic position with latitude, longitude and a floor number.
 */
package com.dratetro.app

data class Location(val latitude: Double, val longitude: Double, val floor: Int)
