/*
 * Turns core navigation callbacks into Event objects and emits them to the React Native side
 * through MSREventBridgeModule, with the activity as context. Every emitting callback goes through
 * postEventWhenStarted, which hands the emit to runWhenStarted. While the shared manager's
 * lifecycle controller has not started, the emit is queued there instead of being sent. Some
 * callbacks first update core state, such as forcing a position or setting the current floor.
 * Instances come from the companion SingletonHolder, given an Activity.
 */
package com.dratetro

import android.app.Activity
import android.net.Uri

import com.dratetro.app.ConTag
import com.dratetro.app.android.dratetro.base.data.Event
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.data.Tag
import com.dratetro.app.android.dratetro.core.ui.ADratetroLifecycleController
import com.dratetro.cps.Cps
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.interfaces.IDebuggable
import com.dratetro.cps.interfaces.IOnPositionCallback
import com.reactlibrary.Utils

import net.mischneider.MSREventBridgeModule

import timber.log.Timber

class RNDratetroLifecycleController private constructor(activity: Activity): ADratetroLifecycleController(activity) {
	
	/**
	 * Emits using the event key's string and the payload converted to a map; the block runs now or
	 * later, depending on the started state.
	 */
	private fun postEventWhenStarted(event: Event) {
		runWhenStarted {
			Timber.i("Sending %s event", event)
			MSREventBridgeModule.emitEventContextReadonly(activity, event.key.key, Utils.toMap(event.payload))
		}
	}
	
	/**
	 * Checks the DratetroManager's lifecycle controller, not this instance; before it has started,
	 * the block is queued in its delayedCallbacks rather than dropped.
	 */
	private fun runWhenStarted(block: () -> Unit) {
		val lifecycleController = DratetroManager.getInstance().lifecycleController
		if (lifecycleController.isStarted()) {
			block()
		} else {
			lifecycleController.delayedCallbacks.add(block)
		}
	}
	
	override fun applyCustomisation(tag: Tag?) {
		TODO("not implemented")
	}
	
	override fun atAuthenticationFailed() {
		Timber.w("Authentication failed")
		postEventWhenStarted(Event(Event.Key.ERROR))
	}
	
	override fun atMarkLocation() {
		TODO("not implemented")
	}
	
	override fun atSetDestination() {
		TODO("not implemented")
	}
	
	override fun bearingChanged(bearing: Double) {
		postEventWhenStarted(Event(Event.Key.USER_ROTATION_UPDATED, mapOf("bearing" to bearing)))
	}
	
	override fun clearTagsFromPreferences() {
		TODO("not implemented")
	}
	
	override fun forceNewPosition(pos: LatLong?, newFloor: Int) {
		if (pos != null) {
			// The floor-change event is posted only after the core position has been forced. A
			// null position skips both.
			DratetroManager.getInstance().cps.forcePosition(LatLong(pos.latitude, pos.longitude), false, newFloor)
			postEventWhenStarted(Event(Event.Key.MAP_FLOOR_CHANGE, mapOf("floor" to newFloor)))
		}
	}
	
	override fun isNavigationActive(): Boolean {
		TODO("not implemented")
	}
	
	override fun onAccountActivated(success: Boolean) {
		TODO("not implemented")
	}
	
	override fun onAccountActivation() {
		TODO("not implemented")
	}
	
	override fun onFloorChanged(floor: Int) {
		// The manager's floor is updated before the event is sent or queued, so it does not wait
		// for the lifecycle controller to start.
		dratetroManager.setCurrentFloor(floor)
		postEventWhenStarted(Event(Event.Key.USER_FLOOR_CHANGED, mapOf("floor" to floor)))
	}
	
	override fun onGuideChange(tag: Tag) {
		postEventWhenStarted(Event(Event.Key.GUIDE_CHANGED, mapOf("tag" to tag.tagID)))
	}
	
	override fun onTagResolved(tag: ConTag?) {
		if (tag != null) {
			Timber.d("Core resolved Tag '%s', emitting event.", tag)
			// The resolved tag itself becomes the event payload.
			postEventWhenStarted(Event(Event.Key.TAG_PROCESSED, tag))
		} else {
			Timber.e("Resolved empty Tag")
		}
	}
	
	override fun selectItem(position: Int) {
		TODO("not implemented")
	}
	
	override fun stopNavigation() {
		TODO("not implemented")
	}
	
	/**
	 * The callbacks from here on are accepted and have no effect.
	 */
	override fun atPinTagScanned(pin: Uri?) {}
	
	override fun atUnknownTagScanned() {}
	
	override fun onDebuggableObject(`in`: IDebuggable?) {}
	
	override fun onPositionChanged(

		position: LatLong?, bearing: Double, updateSpeed: Cps.UpdateSpeed?, inaccuracy: Double, positionType: IOnPositionCallback.PositionType?

    ) {}
	
	override fun onScannedNFCTag() {}
	
	override fun onScannedNFCTag(tag: ConTag?) {}
	
	override fun onTagScanned(isLongLoading: Boolean) {}
	
	override fun relativeHeightChanged(relativeHeight: Double) {}
	
	override fun tryTriggerFloorUpdateEvent() {}
	
	/**
	 * The constructor is private, so callers obtain the instance through this holder by passing an
	 * Activity.
	 */
	companion object: SingletonHolder<RNDratetroLifecycleController, Activity>(::RNDratetroLifecycleController)
}
