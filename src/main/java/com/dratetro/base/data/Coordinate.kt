/*
 * Serializable geographic point stored as latitude and longitude doubles.
 */
package com.dratetro.base.data

import kotlinx.serialization.Serializable

@Serializable
data class Coordinate(val lat: Double, val lng: Double)
