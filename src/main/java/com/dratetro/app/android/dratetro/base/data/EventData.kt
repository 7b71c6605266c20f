package com.dratetro.app.android.dratetro.base.data

/**
 * What a Campaign2 does when it triggers.
 */
class EventData
