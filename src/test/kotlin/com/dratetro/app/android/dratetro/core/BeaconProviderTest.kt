/*
 * Checks the "guide nearby" path. A boot broadcast starts AltBeacon ranging. Ranged beacons are
 * then fed to the range notifiers directly. The backend's answer for each beacon decides whether a
 * notification is posted. One known and one unknown beacon must give exactly one notification.
 */
package com.dratetro.app.android.dratetro.core

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.dratetro.StartCommand
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** "Guide nearby": after boot, beacons ranged by AltBeacon lead, through the backend, to a notification per guide. */
@RunWith(RobolectricTestRunner::class)
class BeaconProviderTest {

    @Test
    fun knownBeaconGivesItsGuidesNotificationAndUnknownNone() {
        val app = StartCommand.startApp()
        val context = app.activity.applicationContext
        // Reports Bluetooth LE as present and turns content notifications on. Both are set before
        // the boot broadcast that starts ranging.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        Preferences.CONTENT_NOTIFICATION.setValue(context, true)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val beacons = BeaconManager.getInstanceForApplication(context)
        // Waits until the app has registered a range notifier and a region, because the beacons
        // below can only be delivered after that.
        app.idleUntil { beacons.rangingNotifiers.isNotEmpty() && beacons.rangedRegions.isNotEmpty() }

        // What AltBeacon hands its range notifiers after a scan cycle: an unknown beacon, then one of City Library.
        val ranged = listOf(beacon(999, 9), beacon(102, 1))
        // Every registered notifier gets the same list for the first ranged region, just as a
        // finished scan cycle would deliver it.
        beacons.rangingNotifiers.forEach { it.didRangeBeaconsInRegion(ranged, beacons.rangedRegions.first()) }

        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        app.idleUntil(20) { notifications.allNotifications.isNotEmpty() }
        // Pumps one more second after the first notification, so that a late notification for the
        // unknown beacon would still show up in the exact check.
        app.idleUntil(1) { false }
        assertEquals(listOf("City Library is available"),
            notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    /**
     * All test beacons share one UUID as id1 and differ only by major and minor, which are passed
     * as id2 and id3 strings.
     */
    private fun beacon(major: Int, minor: Int): Beacon =
        Beacon.Builder().setId1("00000000-0000-4000-8000-000000000001").setId2("$major").setId3("$minor").build()
}
