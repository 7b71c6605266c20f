/*
 * Builds a bitmask describing where a point of interest lies relative to a route node. evaluate
 * stores the node and POI, marks START when there is no previous node, and computes bearings and
 * distances with LatLongUtils. For any other node that lacks DESTINATION and ERROR, classify adds
 * one position flag (AT, PASS or BEFORE) and, once a flag is set, a side flag (LEFT or RIGHT).
 */
package com.dratetro.base.routing

import com.dratetro.base.util.LatLongUtils

class Landmark(type: Int) {
    companion object {
        // feature type
        const val NONE = 0
        /**
         * Powers of two, so flags combine with or and are tested with and.
         */
        const val START = 1
        const val DESTINATION = 2
        const val PASS = 4
        const val BEFORE = 8
        const val AT = 16
        const val LEFT = 32
        const val RIGHT = 64
        const val ERROR = 128
        /**
         * Fraction of the previous segment's length used as the threshold in classify.
         */
        const val MINIMUM_DISTANCE_TO_BE_AT_LOCATION = 0.9
        const val MINIMUM_ABSOLUTE_DISTANCE_TO_BE_AT_LOCATION = 3.0
        fun finish(): Landmark {
            return Landmark(DESTINATION)
        }
    }

    var type: Int = type
        private set
    var landmark: String? = null
        private set
    var poi: Tag? = null
        private set
    private var routeNode: RouteNode? = null
    private var nextNode: RouteNode? = null // here we add the next connected node
    private fun classify(turn: Double, distance: Double, prevdistance: Double) {
        // Example: prevdistance 10 gives mindist 9, so distance 2 is AT, and distance 5 with turn
        // 180 is PASS.
        val mindist: Double = prevdistance * MINIMUM_DISTANCE_TO_BE_AT_LOCATION
        if (distance <= mindist && distance <= MINIMUM_ABSOLUTE_DISTANCE_TO_BE_AT_LOCATION) {
            type = type or AT
        } else if (distance < mindist && turn < 250 && turn > 100) {
            type = type or PASS // turn 250 to 100
        } else if (MINIMUM_DISTANCE_TO_BE_AT_LOCATION * distance < mindist) {
            if (turn > 330 || turn < 30) {
                type = type or BEFORE
            } else if (turn > 260 && turn < 280 || turn > 80 && turn < 100) {
                type = type or AT
            } else {
                type = type or PASS
            }
        }
        // hasType(NONE) is true only when no flag is set, so turn angles near 0 or 180 and
        // unclassified landmarks get no side.
        if (!hasType(NONE)) {
            if (turn < 350 && turn > 190) {
                type = type or RIGHT
        } else if (turn > 10 && turn < 170) {
                type = type or LEFT
            }
        }
    }

    fun evaluate(routeNode: RouteNode, prevNode: RouteNode?, nextNode: RouteNode?, poi: Tag): Landmark {
        var turn: Double
        var distance = 0.0
        var prevTurn = 0.0
        var prevDistance = 0.0
        this.poi = poi
        this.routeNode = routeNode
        this.nextNode = nextNode
        landmark = poi.displayname
        turn = LatLongUtils.turn2Pole(poi.latitude, poi.longitude, routeNode.latitude, routeNode.longitude)
        if (prevNode != null) {
            prevTurn =
                LatLongUtils.turn2Pole(routeNode.latitude, routeNode.longitude, prevNode.latitude, prevNode.longitude)
            prevDistance =
                LatLongUtils.distance(routeNode.latitude, routeNode.longitude, prevNode.latitude, prevNode.longitude)
        } else {
            type = type or START
        }
        distance = LatLongUtils.distance(routeNode.latitude, routeNode.longitude, poi.latitude, poi.longitude)
        // evaluate
        if (!hasType(START) && !hasType(DESTINATION) && !hasType(ERROR)) {
            // Both bearings are brought into [0, 360) before subtracting. Example: prevTurn 90 and
            // turn 30 give 60, which becomes LEFT if a position flag was set.
            classify(
                LatLongUtils.mod(
                    LatLongUtils.mod(prevTurn, 360) - LatLongUtils.mod(
                        turn, 360
                    ), 360
                ), distance, prevDistance
            )
        }
        return this
    }

    fun hasType(type: Int): Boolean {
        // A bitwise and with 0 is always 0, so NONE is special-cased to mean "no flags set".
        return if (this.type == NONE && type == NONE) true else this.type and type != 0
    }
}
