/*
 * Drives the user-location marker on a map from position fixes and decides whether the map camera
 * follows the user. Each fix reaches positionChanged, which snaps it onto the nearest segment of
 * the active route on the user's floor, animates the location layer toward it through a shared
 * ValueAnimator, and reports it to the JavaScript side as event-bridge events. While routing is
 * active and the recalculation time-out has passed, a fix far from the route requests a new route,
 * which replaces RouteEngine.route and is redrawn. The single instance comes from the companion
 * SingletonHolder and a Parameter, and the init block sets up the layer, the fix callback and the
 * animator. The host lifecycle callbacks register and unregister the controller with the
 * positioning system, so fixes arrive between onHostResume and onHostPause.
 */
package com.bririrex.components

import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat

import com.dratetro.app.android.dratetro.base.data.Event
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.RouteEngine
import com.dratetro.app.android.dratetro.core.Utils
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.routing.OnRouteIsPrepared
import com.dratetro.app.android.dratetro.core.routing.RouteNode
import com.dratetro.cps.Cps
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.interfaces.IDebuggable
import com.dratetro.cps.interfaces.IOnPositionCallback
import com.dratetro.cps.listener.PositionController
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.WritableNativeMap
import com.bririrex.MapviewManager
import com.bririrex.R
import com.bririrex.util.LatLongUtils
import com.bririrex.util.PositionColorCalculator
import com.bririrex.util.Utils.Companion.toMap

import java.lang.ref.WeakReference

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

import net.mischneider.MSREventBridgeModule
import net.sqlcipher.Cursor

import org.oscim.core.MapPosition
import org.oscim.renderer.LocationRenderer
import org.oscim.tiling.source.mapfile.Projection
import org.oscim.utils.animation.Easing
import org.threeten.bp.Instant

/**
 * Responsible for the user location layer, its animation and the map following the user's position.
 */
class UserLocationController private constructor(private val parameter: Parameter) : PositionController(), LocationRenderer.Callback, IOnPositionCallback, LifecycleEventListener {

    /**
     * How the map follows the user's position or rotation.
     */
    enum class FollowLocationType {
        /**
         * YES always follows and NO never does. AUTO follows while the user has not moved the map,
         * or while the map centre is within 5 pixels of the snapped position and the manager's
         * floor equals the current floor, as worked out in positionChanged.
         */
        YES, NO, AUTO
    }

    //<editor-fold desc="Fields">
    data class Parameter(val manager: MapviewManager?, val map: org.oscim.map.Map, val position: LatLong)

    /**
     * The layer is handed this controller while it is still being built, because this initializer
     * runs before the init block; initLocationLayer then configures the layer and attaches it to
     * the map.
     */
    private val locationLayer: UserLocationLayer? = UserLocationLayer(this, parameter.map)

    /**
     * Get the position of the user.
     *
     * @return Returns the location where the user icon should be displayed.
     */
    var currentPosition: LatLong = DratetroManager.getInstance().position
        /**
         * Only positionChanged writes this, always with the snapped position. It starts at the
         * manager's position, not at Parameter.position, which seeds only the layer.
         */
        private set

    /**
     * Result of findNearestRouteSegment: the segment's two ends, the distance from the queried
     * position to the segment, and the waypoint indices of both ends, where routeIdxB is always
     * routeIdxA + 1.
     */
    class LineSegmentHelper(var pointA: LatLong, var pointB: LatLong, var distance: Double, var routeIdxA: Int, var routeIdxB: Int)

    /**
     * A weak reference does not keep the manager alive, but most uses dereference it with !!, so
     * they throw if the manager has already been collected.
     */
    private val managerRef: WeakReference<MapviewManager?> = WeakReference(parameter.manager)
    /**
     * Both modes start at AUTO and change only through setMapFollowsPosition and
     * setMapFollowsRotation, which emit an event on each real change.
     */
    private var rotationFollowMode = FollowLocationType.AUTO
    private var positionFollowMode = FollowLocationType.AUTO
    /**
     * Passed to the ROUTE_RECALCULATION time-out check, and set to now each time a recalculation
     * is requested, so requests are spaced by that time-out.
     */
    private var lastRouteRecalculation = Instant.now()
    /**
     * The user's floor. It filters route segments, is sent with each position event and sets the
     * marker's lift height, clamped to -3..3.
     */
    private var currentFloor = 0
    private var currentBearing = 0f
    /**
     * Set through setUserDidMoveTheMap. positionChanged clears it once the snapped position comes
     * back within AUTO_LOCATION_THRESHOLD_USER_MAPMOVEMENT of the map centre.
     */
    private var userDidMoveTheMap = false
    private var distanceToRoute = 0.0

    //</editor-fold>
    //<editor-fold desc="Animation">
    private var positionAnimator: ValueAnimator? = null
    /**
     * onHostPause clears it, so the first fix after resuming always counts as a change of position
     * type.
     */
    private var lastPositionType: IOnPositionCallback.PositionType? = null
    //</editor-fold>

    init {
        // The layer is configured and on the map at the start position before the fix callback is
        // registered. setupAnimator runs last and creates the animator that animateLocation reuses
        // for every fix.
        initLocationLayer(parameter.position)
        registerPositionCallback()
        addUserLocationLayer()
        setupAnimator()
    }

    //<editor-fold desc="Logic">
    override fun onHostResume() {
        // Register this position controller so that
        // positionChanged() is called whenever we receive a
        // position.
        DratetroManager.getInstance().cps.registerPositionController(this)

        // The marker turns gray on resume, and each later fix recolours it from
        // PositionColorCalculator.
        locationLayer?.locationRenderer?.setColor(ContextCompat.getColor(DratetroManager.getInstance().lifecycleController.activity!!, R.color.gray))
    }

    override fun onHostPause() {
        // Unregister the position controller.
        DratetroManager.getInstance().cps.unregisterPositionController(this)
        // Clearing this makes the next fix's type differ from the stored one, so the
        // animation-speed check in positionChanged runs again.
        lastPositionType = null
    }

    override fun onHostDestroy() {
        // Clears the callback set by registerPositionCallback as well as unregistering, so no
        // further fixes reach this controller after the host is destroyed.
        setOnPositionCallback(null)
        DratetroManager.getInstance().cps.unregisterPositionController(this)
    }

    /**
     * Keeps the map's current scale and tilt and changes only the centre and bearing, animated
     * over 150 ms with linear easing.
     */
    private fun animateMapPosition(lat: Double, lon: Double, controller: UserLocationController, bearing: Float) {
        val newPos = MapPosition(lat, lon, controller.parameter.map.mapPosition.scale, controller.parameter.map.mapPosition.tilt)
        newPos.setBearing(-bearing) // the map expects the bearing negated
        controller.parameter.map.animator().animate(150, newPos, Easing.Type.LINEAR)
    }

    /**
     * Index of the waypoint at the far end of the segment the user is on. snapToRoute updates it,
     * emitWaypointChanged sends it, and resetCurrentWaypoint sets it back to 0.
     */
    private var currentWaypointIndex = 0

    /**
     * True only when the time-out has passed since the last request and the manager reports the
     * user inside the indoor map bounds.
     */
    private fun shouldRecalculateRoute(): Boolean {
        return TimeOut.ROUTE_RECALCULATION.hasPassed(lastRouteRecalculation) && managerRef.get()!!.isInsideIndoorMapBounds
    }

    /**
     * Enables the layer at z-index 100 and starts it at the given position with accuracy 1. It
     * routes the renderer's callback to this controller so getRotation and hasRotation supply the
     * heading, and shows the accuracy circle from zoom 18.
     */
    private fun initLocationLayer(position: LatLong) {
        locationLayer?.setEnabled(true)
        locationLayer?.setzIndex(100)
        locationLayer?.setPosition(position.latitude, position.longitude, 1.0)
        locationLayer?.locationRenderer?.setCallback(this)
        locationLayer?.locationRenderer?.setShowAccuracyZoom(18)
        locationLayer?.locationRenderer?.setShader("location_3")
        locationLayer?.locationRenderer?.setShowUserShadow(false)
        // The guard stops a repeated call from adding the same layer to the map twice.
        if (!parameter.map.layers().contains(locationLayer)) {
            parameter.map.layers().add(locationLayer)
        }
    }

    private fun registerPositionCallback() {
        if (DratetroManager.getInstance() != null) {

            // Set the position callback to this, so that
            // positionChanged() is called whenever an update
            // is available from the position system.
            setOnPositionCallback(this)

            // Set the position update speed.
            setUpdateSpeed(Cps.UpdateSpeed.FASTER)
        }
    }

    /**
     * 750 ms with linear timing, the same value resetAnimationTime restores. The property values
     * themselves are set for each fix in animateLocation.
     */
    private fun setupAnimator() {
        positionAnimator = ValueAnimator.ofPropertyValuesHolder()
        positionAnimator?.duration = 750L
        positionAnimator?.setInterpolator(LinearInterpolator())
        // On every animation frame, the interpolated values are written to the layer.
        positionAnimator?.addUpdateListener { animator: ValueAnimator? -> updateLayerFromAnimator(this, animator) }
    }

    /**
     * Reads the three holders named in animateLocation, and any value that is missing becomes 0.
     * The accuracy has a floor of 8, so an animated 3.5 is drawn as 8 and 12 stays 12.
     */
    private fun updateLayerFromAnimator(controller: UserLocationController, animator: ValueAnimator?) {
        if (animator != null) {
            val lat = (animator.getAnimatedValue("lat") as Float?) ?: 0f
            val lon = (animator.getAnimatedValue("lon") as Float?) ?: 0f
            val acc = max(((animator.getAnimatedValue("acc") as Float?) ?: 0f).toDouble(), 8.0).toFloat()
            controller.locationLayer?.setPosition(lat.toDouble(), lon.toDouble(), acc.toDouble())
        }
    }

    /**
     * Disables the layer instead of removing it, so addUserLocationLayer can show it again without
     * adding it to the map.
     */
    private fun hideLocationLayer() {
        if (locationLayer != null) {
            locationLayer.isEnabled = false
        }
    }

    /**
     * Because routeIdxB is always at least 1, the next snapToRoute call with send set emits a
     * waypoint event after this reset.
     */
    fun resetCurrentWaypoint() {
        currentWaypointIndex = 0
    }

    /**
     * Re-enables the layer and lifts the marker by the clamped floor times 2.5. For example, floor
     * 5 clamps to 3 and gives 7.5, and floor -1 gives -2.5.
     */
    fun addUserLocationLayer() {
        locationLayer?.setEnabled(true)
        //Change height if needed
        val set = max(-3, min(3, currentFloor)).toFloat()
        locationLayer?.locationRenderer?.setHeight(set * 2.5f) // TODO customize lifting distance
    }

    /**
     * Emits only while routing is active. Outside the indoor map bounds it reports waypoint 0 with
     * active set to false.
     */
    private fun emitWaypointChanged(idx: Int) {
        val manager = managerRef.get()
        if (manager?.isRoutingActive == true) {
            val ev = WritableNativeMap()
            ev.putInt("wayPoint", when (manager.isInsideIndoorMapBounds) {
                false -> {
                    0;
                } else -> idx
            })

            ev.putBoolean("active", managerRef.get()!!.isInsideIndoorMapBounds)
            MSREventBridgeModule.emitEventContextReadonly(
                    managerRef.get()!!.context,
                    Event.Key.ROUTING_INTERMEDIATE.key,
                    ev
            )
        }
    }

    /**
     * A null position sends nothing. The floor comes from currentFloor rather than from the fix,
     * and positionType is sent as its ordinal, so the receiver depends on the enum's order.
     */
    private fun emitUserPosition(position: LatLong?, bearing: Double, inaccuracy: Double, sticky: Boolean, positionType: IOnPositionCallback.PositionType) {
        if (position == null) return

        val ev = WritableNativeMap()
        val location = WritableNativeMap()
        location.putDouble("latitude", position.latitude)
        location.putDouble("longitude", position.longitude)
        location.putInt("floor", currentFloor)
        ev.putDouble("inaccuracy", inaccuracy)
        ev.putMap("location", location)
        ev.putBoolean("sticky", sticky)
        ev.putDouble("bearing", bearing)
        ev.putInt("positionType", positionType.ordinal)
        MSREventBridgeModule.emitEventContextReadonly(
                managerRef.get()!!.context,
                Event.Key.USER_POSITION_UPDATED.key,
                ev
        )
    }

    /**
     * Shows the marker only when the selected floor matches the user's currentFloor, and hides it
     * otherwise; currentFloor itself is not changed.
     */
    fun onUserSelectedFloor(floor: Int) {
        if (currentFloor != floor) {
            hideLocationLayer()
        } else {
            addUserLocationLayer()
        }
    }

    fun setUserFloor(floor: Int) {
        currentFloor = floor
        // Because currentFloor is set first, onUserSelectedFloor always takes the show branch
        // here.
        onUserSelectedFloor(floor)
    }

    @Deprecated("Use property")
    fun getUserDidMoveTheMap(): Boolean {
        return userDidMoveTheMap
    }

    /**
     * Moving the map sets both follow modes to NO, and clearing the flag sets both back to AUTO.
     * Each setter emits an event only if its mode really changes.
     */
    fun setUserDidMoveTheMap(userDidMoveTheMap: Boolean) {
        this.userDidMoveTheMap = userDidMoveTheMap
        if (userDidMoveTheMap) {
            setMapFollowsPosition(FollowLocationType.NO)
            setMapFollowsRotation(FollowLocationType.NO)
        } else {
            // auto initially
            setMapFollowsPosition(FollowLocationType.AUTO)
            setMapFollowsRotation(FollowLocationType.AUTO)
        }
    }

    /**
     * The early return keeps a repeated mode from emitting a duplicate MAP_FOLLOW_USER_CHANGED
     * event. The event carries the enum name, such as "AUTO".
     */
    fun setMapFollowsPosition(mapFollowsPosition: FollowLocationType) {
        if (positionFollowMode == mapFollowsPosition) return

        positionFollowMode = mapFollowsPosition

        // Pass a map containing all the required information
        val ev = WritableNativeMap()
        ev.putString("newState", mapFollowsPosition.name)
        MSREventBridgeModule.emitEventContextReadonly(
                managerRef.get()!!.context,
                Event.Key.MAP_FOLLOW_USER_CHANGED.key,
                ev
        )
    }

    /**
     * Same pattern as setMapFollowsPosition, but for rotation and with the
     * MAP_ROTATION_LOCK_CHANGED event.
     */
    fun setMapFollowsRotation(mapFollowsRotation: FollowLocationType) {
        if (rotationFollowMode == mapFollowsRotation) return

        rotationFollowMode = mapFollowsRotation

        // Pass a map containing all the required information
        val ev = WritableNativeMap()
        ev.putString("newState", mapFollowsRotation.name)
        MSREventBridgeModule.emitEventContextReadonly(
                managerRef.get()!!.context,
                Event.Key.MAP_ROTATION_LOCK_CHANGED.key,
                ev
        )
    }

    fun getCurrentFloor(): Int {
        return currentFloor
    }

    //</editor-fold>
    //<editor-fold desc="Map">
    private fun rotateMap(bearing: Float) {
    }

    /**
     * Does nothing if the manager is gone or the user is outside the indoor map bounds.
     */
    fun animateToLocationAndBearing(lat: Double, lon: Double, bearing: Float) {
        when (managerRef.get()) {
            null -> {}
            else -> {
                when {
                    managerRef.get()!!.isInsideIndoorMapBounds -> {
                        val controller = this
                        // The camera animation is posted to the main looper, so it runs on the UI
                        // thread whatever thread called this method.
                        Handler(Looper.getMainLooper()).post { animateMapPosition(lat, lon, controller, bearing) }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Passes the map's current bearing value as the bearing argument, so only the centre moves
     * toward the user.
     */
    private fun animateToLocationKeepBearing(lat: Double, lon: Double) {
        animateToLocationAndBearing(lat, lon, parameter.map.mapPosition.bearing)
    }
    //</editor-fold>
    //<editor-fold desc="Interface implementations">
    private fun animateLocation(latitude: Double, longitude: Double, accuracy: Double) {
        locationLayer?.let {
            try {
                val latProperty = PropertyValuesHolder.ofFloat("lat", it.latitude.toFloat(), latitude.toFloat())
                val lonProperty = PropertyValuesHolder.ofFloat("lon", it.longitude.toFloat(), longitude.toFloat())
                val accProperty = PropertyValuesHolder.ofFloat("acc", it.accuracy.toFloat(), accuracy.toFloat())

                // setValues replaces the previous fix's holders on the single shared animator, and
                // starting it again restarts from the new start values.
                positionAnimator!!.setValues(latProperty, lonProperty, accProperty)
                val controller = this
                Handler(Looper.getMainLooper()).post { controller.positionAnimator!!.start() }
            } catch (ignore: Exception) {}
        }
    }

    /**
     * Stores the heading for getRotation. positionChanged overwrites it with each fix's bearing.
     */
    override fun bearingChanged(bearing: Double) {
        currentBearing = bearing.toFloat()
    }

    override fun getRotation(): Float {
        return currentBearing
    }

    /**
     * Always true, so the renderer always asks getRotation for the marker's heading.
     */
    override fun hasRotation(): Boolean {
        return true
    }

    /**
     * When the positioning system reports a floor other than currentFloor, the marker is hidden
     * and the manager stops following the user; currentFloor itself is not updated here.
     */
    override fun onFloorChanged(floor: Int) {
        when {
            currentFloor == floor -> addUserLocationLayer()
            else -> {
                hideLocationLayer()
                managerRef.get()!!.setFollowUser(false)
            }
        }
    }

    /**
     * Handles one fix in this order: snap it, check for a route recalculation, animate the marker,
     * emit the position, move the camera, re-enable following, adjust the animation speed, and
     * recolour the marker.
     */
    override fun positionChanged(latLong: LatLong, bearing: Double, inaccuracy: Double, positionType: IOnPositionCallback.PositionType) {
        //Calculate position color
        PositionColorCalculator.add(positionType, latLong)

        // The raw fix is snapped with send off, which gives the position to display and to test
        // against the route without emitting a waypoint event.
        val snappedPosition = snapToRoute(latLong, false)
        // Update the waypoint index from the displayed position
        locationLayer?.let { snapToRoute(LatLong(it.latitude, it.longitude), !userDidMoveTheMap && !(positionType == IOnPositionCallback.PositionType.IS_FORCED_POSITION)) }

        // Actions if routing is active
        if (managerRef.get()!!.isRoutingActive && shouldRecalculateRoute()) {

            // Get information about possible recalculation
            val currentRoute = RouteEngine.route
            val list = currentRoute?.waypoints
            // Looks up the nearest segment again, this time for the snapped position on
            // currentFloor.
            val helper = findNearestRouteSegment(snappedPosition, list, currentFloor)
            // The distance is measured from the new raw fix. With no segment on
            // the current floor the helper is null, and a recalculation is requested.
            val recalculate = helper?.let {
                // Perpendicular distance from the raw fix to that segment; more than 5 requests a
                // new route. For example, 7 gives true and 3 gives false.
                Utils.distance(
                        com.dratetro.cps.helper.LatLongUtils.nearestPointOnSegment(
                                helper.pointA,
                                helper.pointB,
                                latLong
                        ),
                        latLong
                ) > 5.0
            } ?: true

            // The time stamp is reset before the asynchronous request, so fixes within the
            // time-out do not start another one. The destination is the tag of the route's last
            // waypoint.
            if (list != null && recalculate) {
                lastRouteRecalculation = Instant.now()
                DratetroManager.getInstance().calculateRoute(
                        snappedPosition,
                        currentFloor,
                        list[list.size - 1].tag,
                        object : OnRouteIsPrepared {
                            override fun onRouteIsPrepared(rn: Array<RouteNode>) {
                                // The single-argument form forwards to the two-argument form with
                                // destination index 0.
                                this.onRouteIsPrepared(rn, 0)
                            }

                            // Turns each RouteNode into a Frontend.Waypoint. Tagged nodes get
                            // their display name from the cache database by node id, and untagged
                            // nodes keep an empty name; every node needs a floor because of the
                            // !!.
                            override fun onRouteIsPrepared(route: Array<RouteNode>, multiDestinationRouteIndex: Int) {
                                val tempWaypoints: MutableList<Frontend.Waypoint> = ArrayList(route.size)
                                val db = DataHub.getDataHub(managerRef.get()!!.context).cacheDatabase.getReadableDatabase()
                                val tempDatabases = Databases(db)
                                for (waypoint in route) {
                                    var name: String? = ""
                                    if (waypoint.tag != null) {
                                        val c: Cursor?
                                        c = tempDatabases.rawQuery("SELECT  displayname FROM ${Tables.Tag.Details.tableName} AS td  JOIN ${Tables.Tag.tableName} AS t ON (t.id = td.id) WHERE node_id = @nid ",
                                                arrayOf(waypoint.node_id.toString()))
                                        name = Cursors(c).tryString("displayname", true, true, "")
                                    }
                                    tempWaypoints.add(Frontend.Waypoint(
                                            waypoint.tag,
                                            waypoint.node_id,
                                            Frontend.Location(
                                                    waypoint.lat,
                                                    waypoint.lon,
                                                    waypoint.floor!!.toInt()
                                            ),
                                            waypoint.distance.toDouble(),
                                            name,
                                            waypoint.angle,
                                            waypoint.transitionType,
                                            waypoint.isStairs,
                                            waypoint.isElevator,
                                            waypoint.isEscalator,
                                            waypoint.isHill,
                                            waypoint.isIntermediateDestination,
                                            waypoint.isVisibleForBLE
                                    ))
                                }

                                // The new route replaces RouteEngine.route, which snapToRoute and
                                // later recalculations read, and it is then handed to the manager
                                // and drawn.
                                val route = Frontend.Route(tempWaypoints)
                                RouteEngine.route = route
                                managerRef.get()!!.setRoute(RouteEngine.route)
                                managerRef.get()!!.drawRouteOnMap()

                                // component1 and component2 are the event's key and payload; the
                                // payload is converted with toMap and emitted as ROUTE_UPDATED.
                                val eventRoute = Event(Event.Key.ROUTE_UPDATED, route)
                                eventRoute.component2().also { route ->
                                    MSREventBridgeModule.emitEventContextReadonly(
                                            managerRef.get()!!.context,
                                            eventRoute.component1().key,
                                            toMap(route)
                                    )
                                }
                            }

                            // The location and loading callbacks of OnRouteIsPrepared are not used
                            // during recalculation.
                            override fun onShowLocation(position: LatLong, floor: Int, setMarker: Boolean) {}
                            override fun onHideLocation() {}
                            override fun showLoadingInformation() {}
                            override fun onPreparingRoute() {}
                        },
                        DratetroManager.getInstance().routingFlavour.toInt()
                )
            }
        }

        // Animate any position change
        currentPosition = snappedPosition
        // The marker animates to the snapped position with the raw inaccuracy; the camera is
        // handled further down.
        animateLocation(snappedPosition.latitude, snappedPosition.longitude, inaccuracy)

        // Update bearing
        currentBearing = bearing.toFloat()

        // Emit position inside indoor map bounds event
        if (managerRef.get()!!.isLimitedToMapBounds) {
            // When the map is limited to its bounds, the manager's clamped position is emitted
            // instead of the snapped one. Both branches mark the event as sticky.
            emitUserPosition(managerRef.get()!!.positionInsideMapBounds, bearing, inaccuracy, true, positionType)
        } else {
            emitUserPosition(snappedPosition, bearing, inaccuracy, true, positionType)
        }

        // This local shadows the property and holds the map camera's position, not the user's.
        val currentPosition = parameter.map.mapPosition
        // Both points are projected to pixels at the current zoom. For example, offsets of 3 and 4
        // pixels give a distance of 5, which still counts as the same position.
        val snappedYOnMap = Projection.latitudeToPixelY(snappedPosition.latitude, currentPosition.zoomLevel)
        val snappedXOnMap = Projection.longitudeToPixelX(snappedPosition.longitude, currentPosition.zoomLevel)
        val currentYOnMap = Projection.latitudeToPixelY(currentPosition.latitude, currentPosition.zoomLevel)
        val currentXOnMap = Projection.longitudeToPixelX(currentPosition.longitude, currentPosition.zoomLevel)
        val distanceOnMap = sqrt((currentYOnMap - snappedYOnMap).pow(2.0) + (currentXOnMap - snappedXOnMap).pow(2.0))
        val mapAtSamePosAsUser = distanceOnMap <= 5.0f
        // Rotation follows when the mode is YES. With AUTO, it follows when the map is centred on
        // the user on the matching floor, or when the user has not moved the map. followPosition
        // uses the same rule with positionFollowMode.
        val followMap = (rotationFollowMode == FollowLocationType.YES) || ((rotationFollowMode == FollowLocationType.AUTO && mapAtSamePosAsUser
                && managerRef.get()!!.floor == DratetroManager.getInstance().currentFloor)
                || (rotationFollowMode == FollowLocationType.AUTO && !userDidMoveTheMap))
        val followPosition = (positionFollowMode == FollowLocationType.YES) || ((positionFollowMode == FollowLocationType.AUTO && mapAtSamePosAsUser
                && managerRef.get()!!.floor == DratetroManager.getInstance().currentFloor)
                || (positionFollowMode == FollowLocationType.AUTO && !userDidMoveTheMap))

        // Set map position and rotation
        when {
            // Moves centre and bearing when both follow. Moves only the centre when only position
            // follows, and with neither it just re-renders so the animated marker is drawn.
            followPosition && followMap -> animateToLocationAndBearing(snappedPosition.latitude, snappedPosition.longitude, bearing.toFloat())
            followMap -> rotateMap(bearing.toFloat())
            followPosition -> animateToLocationKeepBearing(snappedPosition.latitude, snappedPosition.longitude)
            else -> parameter.map.render()
        }


        // Re-enables following user rotation and position if we move back to our previous location on the map
        if (Utils.distance(snappedPosition.longitude, snappedPosition.latitude, currentPosition.longitude, currentPosition.latitude) <= AUTO_LOCATION_THRESHOLD_USER_MAPMOVEMENT) {
            // Only the flag is cleared, so modes set to NO stay NO; following resumes only for
            // modes that are still AUTO. Utils.distance is given longitude before latitude for
            // both points.
            userDidMoveTheMap = false
        }

        // Animation speed
        if ((positionType != lastPositionType)) {
            // A change into IS_FORCED_POSITION restores the default 750 ms duration, undoing an
            // earlier changeAnimationTime.
            lastPositionType = positionType
            //We are starting/stopping positioning
            if (positionType == IOnPositionCallback.PositionType.IS_FORCED_POSITION) {
                resetAnimationTime()
            }
        }

        //Position color
        locationLayer?.locationRenderer?.setColor(
                PositionColorCalculator.calculateColor(
                        DratetroManager.getInstance().lifecycleController.activity!!
                )
        )
    }

    /**
     * Returns pos unchanged when there is no route, no segment on currentFloor, or a distance
     * above 5. Otherwise it places the point on segment A–B at the foot of the perpendicular from
     * pos.
     */
    private fun snapToRoute(pos: LatLong, send: Boolean): LatLong {
        var pos = pos
        val route = RouteEngine.route ?: return pos
        val currentRoute = route.waypoints
        // The helper may already have moved on to the following segment, and then both its
        // distance and its ends describe that segment.
        val helper = findNearestRouteSegment(pos, currentRoute, currentFloor)
        if (helper != null) {
            distanceToRoute = helper.distance
            val routeIdxA = helper.routeIdxA
            val distance = helper.distance

            // Emit the new waypoint index when it changes
            if (currentWaypointIndex != helper.routeIdxB && send) {
                currentWaypointIndex = helper.routeIdxB
                emitWaypointChanged(currentWaypointIndex)
            }

            // Snap to route
            if (distance <= 5) {
                // Pythagoras: the distance from A to the foot of the perpendicular. For example,
                // |A,pos| = 5 and d = 3 give 4, and a negative radicand gives NaN, which places
                // the point at A.
                val hypot = sqrt(Utils.distance(LatLongUtils.fromLocation(
                        currentRoute!![routeIdxA].location),
                        pos).pow(2.0) - (distance
                        .pow(2.0)))
                var tPosA = LatLong(currentRoute[routeIdxA].location.latitude,
                        currentRoute[routeIdxA].location.longitude)
                // routeIdxA + 1 equals routeIdxB, which findNearestRouteSegment keeps inside the
                // list.
                var waypointB = currentRoute[routeIdxA + 1].location
                var tPosB = LatLong(waypointB.latitude, waypointB.longitude)
                // The turn2Pole bearing between the two ends is shifted by 180 and wrapped with
                // Utils.mod by 360, and gives the direction in which the new point is placed from
                // A.
                val posToPosBearing = Utils.mod(Utils.turn2Pole(tPosA.longitude,
                        tPosA.latitude, tPosB.longitude, tPosB.latitude) - 180.0, 360)
                val newPos = LatLongUtils.getPosFromBearingAndDistance(
                        tPosA,
                        if (hypot.isNaN()) 0.0 else hypot,
                        posToPosBearing.toDouble())
                pos = LatLong(newPos.latitude, newPos.longitude)
            }
        }
        return pos
    }

    override fun onDebuggableObject(debuggable: IDebuggable) {
    }

    //</editor-fold>
    //<editor-fold desc="Not needed">
    override fun relativeHeightChanged(relativeHeight: Double) {}
    //</editor-fold>
    //<editor-fold desc="Helper">
    /**
     * Change the position animation time of the blue dot.
     *
     * @param ms Change the animation time to ms
     */
    fun changeAnimationTime(ms: Long) {
        // The duration lasts until resetAnimationTime runs or the position type switches to
        // IS_FORCED_POSITION.
        positionAnimator?.duration = ms
    }

    /**
     * Resets the position animation time of the blue dot to the default value.
     */
    fun resetAnimationTime() {
        positionAnimator?.duration = 750L
    }
    //</editor-fold>

    companion object : SingletonHolder<UserLocationController, Parameter>(::UserLocationController) {

        /**
         * Distance to the end of the nearest segment below which the next segment is used instead.
         */
        const val DISTANCE_PROCEED_EARLY = 0.05f

        /**
         * Same as [DISTANCE_PROCEED_EARLY], used when the end of the nearest segment is the destination of the
         * route.
         */
        const val DISTANCE_PROCEED_EARLY_DESTINATION = 3f

        /**
         * Used in positionChanged as the largest Utils.distance between the snapped position and
         * the map centre that still clears userDidMoveTheMap; declared var, so it can be
         * reassigned.
         */
        var AUTO_LOCATION_THRESHOLD_USER_MAPMOVEMENT = 0.1

        /**
         * Finds the route segment on the user's floor that is nearest to the position, moving on to the following
         * segment when the position is already close to the end of the nearest one.
         */
        private fun findNearestRouteSegment(currentPosition: LatLong, waypoints: List<Frontend.Waypoint>?, userFloor: Int): LineSegmentHelper? {
            // -1 means no segment qualified, and the function then returns null.
            var nearestSegment = -1
            var nearestSegmentDistance = Double.MAX_VALUE
            // At least two waypoints are needed to form a segment; a list with fewer, or null,
            // gives null.
            if (waypoints != null && waypoints.size - 1 > 0) {
                for (lastIndex in 0 until waypoints.size - 1) {
                    // Update nearest segment if we're on the correct floor
                    if (waypoints[lastIndex].location.floor == userFloor) {
                        val pA: LatLong = LatLongUtils.fromLocation(waypoints[lastIndex].location)
                        val pB: LatLong = LatLongUtils.fromLocation(waypoints[lastIndex + 1].location)
                        val distance = Utils.distance(
                                com.dratetro.cps.helper.LatLongUtils.nearestPointOnSegment(pA, pB, currentPosition),
                                currentPosition
                        )
                        // The strict comparison keeps the earliest segment when two are equally
                        // close.
                        if (distance >= 0.0 && distance < nearestSegmentDistance) {
                            nearestSegment = lastIndex
                            nearestSegmentDistance = distance
                        }
                    }
                }
            }

            //get next valid segment for position snapping.
            if (nearestSegment >= 0) {
                var posA = LatLongUtils.fromLocation(waypoints!![nearestSegment].location)
                var posB = LatLongUtils.fromLocation(waypoints[nearestSegment + 1].location)
                // The threshold is 3 when B is the route's last waypoint, checked by identity, and
                // 0.05 otherwise.
                val distanceThreshold: Double = when {
                    waypoints[nearestSegment + 1] === waypoints[waypoints.size - 1] -> DISTANCE_PROCEED_EARLY_DESTINATION.toDouble()
                    else -> DISTANCE_PROCEED_EARLY.toDouble()
                }

                // Advancing needs a following segment, so it only happens when B is not the last
                // waypoint. The returned distance is that of the returned segment.
                if (nearestSegment < waypoints.size - 2 && com.dratetro.cps.helper.LatLongUtils.distance(
                                posB,
                                currentPosition
                        ) < distanceThreshold) {
                    // Example: with 5 waypoints and nearest segment 1–2, a position within 0.05 of
                    // waypoint 2 returns segment 2–3 with a recomputed distance.
                    nearestSegment += 1
                    posA = LatLongUtils.fromLocation(waypoints[nearestSegment].location)
                    posB = LatLongUtils.fromLocation(waypoints[nearestSegment + 1].location)
                    nearestSegmentDistance = Utils.distance(
                            com.dratetro.cps.helper.LatLongUtils.nearestPointOnSegment(posA, posB, currentPosition),
                            currentPosition
                    )
                }
                // Returns the ends, the distance and the indices of the nearest segment, or of the
                // segment after it if the position had reached its end.
                return LineSegmentHelper(posA, posB, nearestSegmentDistance, nearestSegment,
                        nearestSegment + 1)
            }
            return null
        }

    }
}
