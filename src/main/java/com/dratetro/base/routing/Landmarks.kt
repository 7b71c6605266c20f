/*
 * Walks a route, asks db for a POI for each node and stores each classified Landmark on its node.
 * A counter tracks consecutive sharp-angled nodes with no landmark, and too many clears the whole
 * route. When the walk completes, the last node is overwritten with the finish landmark.
 */
package com.dratetro.base.routing

class Landmarks(buildingId: Long, db: RoutingDataAccess, route: List<RouteNode>) {

    private val maxAngle = 15.0
    private val maxSkips = 3

    init {
        val routeSize = route.size
        if (routeSize > 0) {
            var skipCount = 0
            var nextNode: RouteNode? = null
            var prevNode: RouteNode? = null
            // The inclusive range adds one pass after the last node to set the finish marker; an
            // abort breaks out first, so no marker is set.
            for (i in 0..routeSize) {
                if (i == routeSize) {
                    route[i - 1].setLandMark(Landmark.finish())
                } else {
                    val curNode: RouteNode = route.get(i)
                    val tag = db.findBestDescribingPoi(buildingId, curNode)
                    if (tag == null) {
                        // The check runs before the increment, so three counted sharp nodes are
                        // tolerated and the next failing node aborts.
                        if (skipCount == maxSkips) {
                            abort(route)
                            break// turn navigation off
                        }
                        if (curNode.angle > maxAngle) {
                            skipCount++
                        }
                    } else {
                        if (i > 0) {
                            prevNode = route[i - 1]
                        }
                        if (i < routeSize - 1) {
                            nextNode = route[i + 1]
                        }
                        val landmark = Landmark(Landmark.NONE).evaluate(curNode, prevNode, nextNode, tag)
                        // A node with no previous node carries START, so the first node with a POI
                        // always keeps its landmark.
                        if (!landmark.hasType(Landmark.NONE)) {
                            curNode.setLandMark(landmark)
                            skipCount = 0
                        } else if (skipCount == maxSkips) {
                            abort(route)
                            break
                        } else if (curNode.angle > maxAngle) {
                            skipCount++
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears every node, including landmarks already assigned earlier in the walk.
     */
    fun abort(routeNodes: List<RouteNode>) {
        routeNodes.forEach { it.setLandMark(null) }
    }
}
