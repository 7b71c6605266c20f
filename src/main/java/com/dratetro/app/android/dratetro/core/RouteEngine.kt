/*
 * Computes indoor routes over the cached, encrypted route database and reports progress and
 * results to an RxJava Observer as Event objects. Each public route method clears the stored
 * results, builds a Route for one guide with the manager's current routing flavour, and hands it a
 * callback. The callback turns the returned RouteNode array into Frontend waypoints, looking up
 * display names in the same database. Single routes end in the companion's route field and
 * multi-stop routes in its multiroute map. Both fields are shared by every RouteEngine instance.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.text.TextUtils
import androidx.annotation.Keep
import com.dratetro.app.android.dratetro.base.data.Event
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.routing.OnRouteIsPrepared
import com.dratetro.app.android.dratetro.core.routing.Route
import com.dratetro.app.android.dratetro.core.routing.RouteNode
import com.dratetro.cps.helper.LatLong
import com.google.common.base.Preconditions
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.util.concurrent.ExecutionException
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * Provides navigation related Information.
 */
@Keep
class RouteEngine(private val context: Context) {
    /**
     * Opened once per instance and passed to every callback and cursor helper below, so all
     * lookups read the same cache database.
     */
    private var database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase

    /**
     * Reads building_id from the Tag table row whose id equals the tag. The result is nullable,
     * and the route methods below depend on that null.
     */
    private fun getGuideID(tag: String): Long? =
            Cursors(Databases(database).query(Tables.Tag.tableName,
                    arrayOf("building_id"),
                    "id = @tid", arrayOf(tag)))
                    .tryLong("building_id", true, true)

    /**
     * Receives the ordered destination tags of a multi-stop route and starts one Route per leg,
     * all sharing one callback. For tags [A, B, C], leg 0 runs from the manager's position and
     * floor to A, leg 1 from A to B and leg 2 from B to C.
     */
    class MultiRouter(val observer: Observer<Event>, val guideID: Long, val context: Context, val database: SQLiteDatabase) : SingleObserver<List<String>> {
        override fun onSubscribe(d: Disposable) { }

        override fun onError(e: Throwable) {
            // A failed tag list becomes a ROUTE_ERROR event with no data rather than onError, so
            // the observer stays open.
            observer.onNext(Event(Event.Key.ROUTE_ERROR, null))
        }

        override fun onSuccess(multiRoute: List<String>) {
            try {
                val multiDestinationRouteCalculationFinishedCallback = MultiRouteCalculatedCallback(database, observer)
                // Must be set before any leg can report back, or the callback would complete after
                // its default count of one leg.
                multiDestinationRouteCalculationFinishedCallback.setDestinationCount(multiRoute.size)
                var isFirst = true
                var origin: String? = null
                var i = 0
                for (tag in multiRoute) {
                    val current = Route(DratetroManager.getInstance(), context, guideID)
                    // The leg's id is its position in the list, and the callback stores the leg's
                    // waypoints under that index.
                    current.id = i
                    current.setRoutingFlavorId(DratetroManager.getInstance().routingFlavour)
                    if (isFirst) {
                        current.getRouteFromLatLong2Tag(DratetroManager.getInstance().position, DratetroManager.getInstance().currentFloor, tag, multiDestinationRouteCalculationFinishedCallback)
                        isFirst = false
                    } else if (origin != null) {
                        current.getRouteFromTag2Tag(origin, tag, multiDestinationRouteCalculationFinishedCallback)
                    }
                    // Every leg after the first starts at the tag the previous leg ended at. An
                    // empty list starts no leg, so the observer receives no further event.
                    origin = tag
                    i++
                }
            } catch (e: IOException) {
                observer.onError(e)
            } catch (e: InterruptedException) {
                observer.onError(e)
            } catch (e: ExecutionException) {
                observer.onError(e)
            }
        }
    }

    /**
     * Collects the legs of one multi-stop route into the shared multiroute map. It finishes the
     * observer once the number of prepared legs reaches the destination count.
     */
    private class MultiRouteCalculatedCallback(private val database: SQLiteDatabase, private val observer: Observer<Event>) : OnRouteIsPrepared.OnMultiRouteIsPrepared {
        private var preparedCount: Int = 0
        /**
         * Replaced by setDestinationCount with the number of tags, for example 3 for [A, B, C].
         */
        private var destinationCount: Int = 1

        override fun onPreparingRoute() {
            observer.onNext(Event(Event.Key.ROUTE_CALCULATING))
        }

        /**
         * Multi-stop legs arrive through the indexed overload, so this single-route form does
         * nothing here.
         */
        override fun onRouteIsPrepared(routeNodes: Array<RouteNode>?) { }

        // Legs run on threads of their own: one at a time, so the count and the map agree.
        @Synchronized
        override fun onRouteIsPrepared(routeNodes: Array<RouteNode>?, multiDestinationRouteIndex: Int) {
            // Counted even when routeNodes is null. In that case an empty waypoint list is stored,
            // so a missing leg still lets completion happen.
            preparedCount++
            val waypoints = ArrayList<Frontend.Waypoint>()

            val databases = Databases(database)
            routeNodes?.forEach {
                var displayname: String? = ""
                if (it.tag != null) {
                    // Finds the display name through the node_id joined onto the tag, and falls
                    // back to an empty string when no row matches.
                    displayname = Cursors(databases.rawQuery("""
                                SELECT displayname 
                                FROM ${Tables.Tag.Details.tableName} AS td
                                JOIN ${Tables.Tag.tableName} AS t ON (t.id = td.id)
                                WHERE node_id = @nid
                            """, arrayOf(it.node_id.toString())))
                            .tryString("displayname", true, true, "")
                }
                // The !! on node_id, floor, distance and angle throw if the router leaves any of
                // them null. The exception ends this leg's callback before it is stored.
                waypoints.add(Frontend.Waypoint(it.tag, it.node_id!!, Frontend.Location(it.lat, it.lon, it.floor!!.toInt()), it.distance!!, displayname, it.angle!!, it.transitionType, it.isStairs, it.isElevator, it.isEscalator, it.isHill, it.isIntermediateDestination, it.isVisibleForBLE))
            }

            // The index, not the arrival order, keeps the legs in route order even when they
            // finish out of order.
            multiroute.put(multiDestinationRouteIndex, waypoints)
            observer.onNext(Event(Event.Key.MULTI_ROUTE_CALCULATED_INTERNAL, HashMap<String, Any>().apply { put("idx", multiDestinationRouteIndex) }))
            if (preparedCount == destinationCount) {
                // A shallow copy of the map is sent. Later puts or clearRoutes therefore do not
                // change what the observer received.
                observer.onNext(Event(Event.Key.MULTI_ROUTE_CALCULATED, multiroute.clone()))
                observer.onComplete()
            }
        }

        override fun setDestinationCount(count: Int) {
            destinationCount = count
        }

        override fun showLoadingInformation() {
            observer.onNext(Event(Event.Key.ROUTE_CALCULATING))
        }

        override fun onShowLocation(position: LatLong?, floor: Int, setMarker: Boolean) { }

        override fun onHideLocation() { }
    }

    /**
     * Builds the single route for the three route methods and always ends the observer with
     * onComplete after exactly one result event.
     */
    private class RouteCalculatedCallback(private val database: SQLiteDatabase, private val observer: Observer<Event>, private val guideID: Long) : OnRouteIsPrepared {

        override fun onPreparingRoute() {
            observer.onNext(Event(Event.Key.ROUTE_CALCULATING))
        }

        override fun onRouteIsPrepared(routeNodes: Array<RouteNode>?) {
            val waypoints = ArrayList<Frontend.Waypoint>()
            routeNodes?.let { nodes ->
                nodes.forEach {
                    var displayname: String? = ""
                    if (it.tag != null) {
                        // Here the display name is looked up by the tag id in the details table,
                        // unlike the node_id join used for multi-stop legs.
                        displayname = Databases(database)
                                .singleStringValue(Tables.Tag.Details.tableName,
                                        "displayname",
                                        "id = @tid",
                                        it.tag) ?: ""
                    }

                    waypoints += Frontend.Waypoint(it.tag, it.node_id!!, Frontend.Location(it.lat,
                            it.lon, it.floor!!.toInt()), it.distance!!, displayname,
                            it.angle!!, it.transitionType, it.isStairs, it.isElevator,
                            it.isEscalator, it.isHill, it.isIntermediateDestination,
                            it.isVisibleForBLE)
                }
            }

            // Stored in the shared companion field before the event is sent, so readers of
            // RouteEngine.route see the same object.
            route = Frontend.Route(waypoints)

            // A null or empty node array still produces a Route, but it is reported as ROUTE_ERROR
            // together with that empty route.
            observer.onNext(Event(if ((route
                            ?.waypoints?.isNotEmpty()) == true) {
                Event.Key.ROUTE_CALCULATED
            } else {
                Event.Key.ROUTE_ERROR
            }, route))
            observer.onComplete()
        }

        override fun onRouteIsPrepared(routeNodes: Array<RouteNode>?, multiDestinationRouteIndex: Int) {
            // The leg index does not matter for a single route, so both overloads lead to the same
            // handling.
            onRouteIsPrepared(routeNodes)
        }

        override fun showLoadingInformation() {
            observer.onNext(Event(Event.Key.ROUTE_CALCULATING))
        }

        override fun onShowLocation(position: LatLong?, floor: Int, setMarker: Boolean) { }

        override fun onHideLocation() { }
    }

    /**
     * Resets the shared results for every instance. Each route method calls it first, so a new
     * request discards the previous route and legs.
     */
    fun clearRoutes() {
        route = null
        multiroute = HashMap()
    }

    /**
     * Lists the routing flavours that have at least one edge in the given guide. GROUP BY rf.id
     * gives one entry per flavour even when many edges use it.
     */
    fun getRouteFlavours(guideID: Long, standardName: String): List<Frontend.RouteFlavour> {
        val result = ArrayList<Frontend.RouteFlavour>()
        val cursor = database.rawQuery("""
                    SELECT
                        rf.id,
                        name,
                        comment
                    FROM ${Tables.Route.Flavours.tableName} AS rf
                    INNER JOIN ${Tables.Route.Edge.Flavor.tableName} AS ehf ON (ehf.flavor_id = rf.id) 
                    WHERE ehf.building_id = @gid
                    GROUP BY rf.id;
                """, arrayOf(guideID.toString()))
        val cursors = Cursors(cursor)

        while (cursors.moveToNext()) {
            val id = cursors.getInt("id")
            // A missing name becomes an empty string, so the !! cannot fail here.
            val name = cursors.tryString("name", default = "")!!
            val comment = cursors.tryString("comment", default = "")
            result.add(Frontend.RouteFlavour(id, name, comment))
        }

        if (result.isNotEmpty()) {
            // The standard entry with id 0 is added only when real flavours exist. Flavours 3 and
            // 5 give [0 standardName, 3, 5], while none give an empty list.
            result.add(0, Frontend.RouteFlavour(0, standardName, null))
        }

        return result
    }

    fun multiRoute(observer: Observer<Event>, multiRoute: Int, guideID: Long) {
        clearRoutes()
        // MultiRouteProvider resolves the multiRoute id into a tag list and delivers it to
        // MultiRouter, which starts the legs.
        MultiRouteProvider(context).loadMultiRoute(MultiRouter(observer, guideID, context, database), multiRoute, database)
    }

    /**
     * Returns an indoor route between two tags.
     * The start and end Tags *MUST* have the same guide set in
     * the database for this method to work!
     *
     * @param observer        The method response observer
     * @param originTag       The origin tag as a string
     * @param destinationTag  The destination tag as a string
     */
    fun route(observer: Observer<Event>, originTag: String, destinationTag: String) {
        // These checks run outside the try, so an empty tag throws IllegalArgumentException to the
        // caller instead of reaching onError.
        Preconditions.checkArgument(!TextUtils.isEmpty(originTag), "The origin must not be empty.")
        Preconditions.checkArgument(!TextUtils.isEmpty(destinationTag), "The destination must not be.")
        Timber.i("Calculating route from $originTag to $destinationTag.")

        this.clearRoutes()

        try {
            // An unknown tag or tags of different guides fail here and reach onError. Two tags
            // without a guide both give null and pass; the later guideID!! then throws.
            Preconditions.checkArgument(this@RouteEngine.getGuideID(originTag) == this@RouteEngine.getGuideID(destinationTag), "Origin and destination must be in the same guide")
            val guideID = this@RouteEngine.getGuideID(originTag)
            val callback = RouteCalculatedCallback(database, observer, guideID!!)
            val route = Route(DratetroManager.getInstance(), context, guideID)
            route.setRoutingFlavorId(DratetroManager.getInstance().routingFlavour)
            // Any exception from the lookups or from Route setup is passed to onError. The result
            // itself arrives later through the callback.
            route.getRouteFromTag2Tag(originTag, destinationTag, callback)

        } catch (e: Exception) {
            observer.onError(e)
        }

    }

    /**
     * Returns an indoor route between a location and an end tag.
     * If the origin lies outside the map bounds, the current tag (or the parent
     * of the destination tag) is used as point of origin.
     *
     * @param observer        The method response observer
     * @param origin          The origin location
     * @param destinationTag  The destination tag as a string
     */
    fun route(observer: Observer<Event>, origin: Frontend.Location, destinationTag: String) {

        Preconditions.checkArgument(!TextUtils.isEmpty(destinationTag), "The destination must not be empty.")

        Timber.i("Calculating route from $origin to $destinationTag.")

        this.clearRoutes()

        val dratetroManager = DratetroManager.getInstance()

        try {
            // An unknown destination tag gives null, and the !! then throws NullPointerException,
            // which the catch below passes to onError.
            val guideID = this@RouteEngine.getGuideID(destinationTag)
            val callback = RouteCalculatedCallback(database, observer, guideID!!)
            val route = Route(dratetroManager, context, guideID)
            route.setRoutingFlavorId(dratetroManager.routingFlavour)

            // Inside the map's bounding box the given coordinates and floor are used as the start.
            if (dratetroManager.mapDataProvider.mapBoundingBox.contains(origin)) {
                route.getRouteFromLatLong2Tag(LatLong(origin.latitude, origin.longitude),
                        origin.floor, destinationTag, callback)
            } else {
                // Outside the box the origin is the current tag's id, or else the destination's
                // parent_id. The origin coordinates are then ignored.
                route.getRouteFromTag2Tag(dratetroManager.currentTag?.tagID ?: Databases(database)
                        .singleStringValue(Tables.Tag.tableName, "parent_id",
                                "id = @tid", destinationTag), destinationTag, callback)
            }

        } catch (e: Exception) {
            observer.onError(e)
        }

    }

    /**
     * Returns an indoor route between two locations.
     *
     * @param observer     The method response observer
     * @param origin       The origin location
     * @param destination  The destination location
     * @param guideID      The guide the route is calculated in
     */
    fun route(observer: Observer<Event>, origin: Frontend.Location, destination: Frontend.Location, guideID: Long) {
        Timber.i("Calculating route from $origin to $destination.")

        this.clearRoutes()

        try {
            // The guide comes from the caller, so no tag lookup or same-guide check happens here.
            val callback = RouteCalculatedCallback(database, observer, guideID)
            val route = Route(DratetroManager.getInstance(), context, guideID)
            route.setRoutingFlavorId(DratetroManager.getInstance().routingFlavour)

            // When the position is outside the indoor map and a current tag is known, the route
            // starts at that tag's location and the current floor instead of at origin.
            if (!DratetroManager.getInstance().mapDataProvider.isInsideIndoorMapBounds && DratetroManager.getInstance().currentTag != null) {
                route.getRouteFromTag2Location(DratetroManager.getInstance().currentTag?.location,
                        DratetroManager.getInstance().currentFloor, LatLong(destination.latitude,
                            destination.longitude), destination.floor, callback)
            } else {
                route.getRouteFromTag2Location(LatLong(origin.latitude, origin.longitude),
                        origin.floor, LatLong(destination.latitude, destination.longitude), destination.floor,
                        callback)
            }

        } catch (e: IOException) {
            observer.onError(e)
        } catch (e: InterruptedException) {
            observer.onError(e)
        } catch (e: ExecutionException) {
            observer.onError(e)
        }

    }

    /**
     * Shared by all instances, so a route computed through one engine is visible through, and
     * cleared by, any other.
     */
    companion object {
        var route: Frontend.Route? = null
        var multiroute = HashMap<Int, List<Frontend.Waypoint>>()
    }

}
