/*
 * Spherical helpers on degrees: great-circle distance in meters, a rhumb-line bearing, an angle
 * modulo and degree/radian conversion.
 */
package com.dratetro.base.util

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.tan

class LatLongUtils {
    companion object {
        // calculate distance based on coordinates in meters
        fun distance(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
            if ((lat1 == lat2) && (lon1 == lon2)) {
                return 0.0
            } else {
                // Spherical law of cosines scaled by 6378137 m. Clamping keeps rounding from
                // pushing acos outside [-1, 1], which would yield NaN.
                return acos((sin(rad(lat1)) * sin(rad(lat2)) + cos(rad(lat1)) * cos(rad(lat2)) * cos(rad(lon2 - lon1))).coerceIn(-1.0, 1.0)) * 6378137.0
            }
        }

        fun mod(d: Double, mod: Int): Double {
            // toInt truncates the fraction, so the result is whole. Example: mod(-30.0, 360) = -30
            // - 360 * floor(-0.083) = 330.
            return abs(d.toInt() - mod * floor(d / mod))
        }

        fun turn2Pole(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            var dLon = rad(lon2) - rad(lon1)
            val dPhi = ln(tan(rad(lat2) / 2 + PI / 4) / tan(rad(lat1) / 2 + PI / 4))
            // take the shorter way around the globe
            if (abs(dLon) > PI) {
                dLon = if (dLon > 0) -(2 * PI - dLon) else dLon + 2 * PI
            }
            // atan2 gives the bearing from point 1 to point 2, and adding 180 reverses it.
            // Example: point 2 due north gives 0, which becomes 180.
            return ((deg(atan2(dLon, dPhi)) + 360).rem(360) + 180).rem(360)
        }

        fun deg(rad: Double): Double {
            return rad * 180 / PI
        }

        fun rad(deg: Double): Double {
            return PI * deg / 180
        }
    }
}
