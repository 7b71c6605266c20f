/*
 * Serializable coordinate pair holding latitude and longitude as doubles.
 */
package com.dratetro.contagtlivelocationsharing.model

import kotlinx.serialization.Serializable

@Serializable
class LatLon(val lat: Double, val lon: Double)
