/*
 * Source that Landmarks queries per route node; returning null counts as no landmark.
 */
package com.dratetro.base.routing

interface RoutingDataAccess {
    fun findBestDescribingPoi(buildingId: Long, routeNode: RouteNode): Tag?
}
