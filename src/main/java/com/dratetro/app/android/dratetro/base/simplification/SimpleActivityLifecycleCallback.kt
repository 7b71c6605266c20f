/*
 * Adapts Application.ActivityLifecycleCallbacks to lambdas. Each of the seven overrides passes its
 * arguments unchanged to the matching constructor lambda. Every lambda defaults to a no-op, so a
 * caller can pass, by named argument, only the lifecycle events it handles.
 */
package com.dratetro.app.android.dratetro.base.simplification

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Register with Application.registerActivityLifecycleCallbacks; one instance then receives the
 * events of every activity in the app.
 */
class SimpleActivityLifecycleCallback(
        private val activityCreatedCallback: (activity: Activity, savedInstanceState: Bundle?) -> Unit = {_, _ ->},
        private val activityStartedCallback: (activity: Activity) -> Unit = {_ ->},
        private val activityResumedCallback: (activity: Activity) -> Unit = {_ ->},
        private val activityPausedCallback: (activity: Activity) -> Unit = {_ ->},
        private val activityStoppedCallback: (activity: Activity) -> Unit = {_ ->},
        private val activitySaveInstanceStateCallback: (activity: Activity, outState: Bundle) -> Unit = {_, _ ->},
        private val activityDestroyedCallback: (activity: Activity) -> Unit = {_ ->}
): Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityCreatedCallback(activity, savedInstanceState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityDestroyedCallback(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        activityPausedCallback(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        activityResumedCallback(activity)
    }

    // outState is the Bundle being saved, so the lambda can put values into it that return later
    // as savedInstanceState in onActivityCreated.
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        activitySaveInstanceStateCallback(activity, outState)
    }

    override fun onActivityStarted(activity: Activity) {
        activityStartedCallback(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        activityStoppedCallback(activity)
    }

}
