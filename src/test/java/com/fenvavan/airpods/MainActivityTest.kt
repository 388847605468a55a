/*
 * Drives MainActivity under Robolectric to check the Setting tab, the location-permission flow and
 * what follows it. Each test arranges the granted permissions, the rationale flag or the secure
 * settings before launching, because the activity reacts to them during setup. The expected order
 * is coarse location under request code 1001, then background location under 1002. PodsService
 * starts only once both are granted, and accessibility settings open only while the app's
 * accessibility service is not enabled.
 */
package com.fenvavan.airpods

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.ListView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The tabs, the permission requests, PodsService's start and accessibility settings. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
    private val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION
    private val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)

    /**
     * setup runs create, start and resume, so whatever the activity does on start has already
     * happened when this returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun settingTabShowsTheMenuUnderItsTitle() {
        val main = launch()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_setting
        // Idling the main looper lets queued navigation work finish before the title is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.getString(R.string.title_setting), main.supportActionBar!!.title.toString())
        assertNotNull(main.findViewById<ListView>(R.id.menuList))
    }

    @Test
    fun grantedPermissionsStartPodsServiceAndAccessibilitySettingsOpen() {
        shadowOf(app).grantPermissions(coarse, background)
        val main = launch()
        assertEquals(PodsService::class.java.name, shadowOf(main).nextStartedService.component!!.className)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun enabledAccessibilityServiceOpensNoSettings() {
        // Accessibility is enabled and the service is listed by component name, so with both
        // permissions granted no settings screen should be started.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.fenvavan.airpods/.WindowChangeDetectService")
        shadowOf(app).grantPermissions(coarse, background)
        assertNull(shadowOf(launch()).nextStartedActivity)
    }

    @Test
    fun rationaleLeadsToCoarseThenBackgroundRequestAndTheServiceStarts() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(coarse, true)
        val main = launch()
        // The rationale dialog must be confirmed before any permission request is made.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertArrayEquals(arrayOf(coarse), request.requestedPermissions)

        // Results are delivered by hand, since nothing answers the request in the test. After
        // coarse alone the service must not start yet, and the background request follows.
        main.onRequestPermissionsResult(1001, arrayOf(coarse), granted)
        assertNull(shadowOf(main).nextStartedService)
        assertArrayEquals(arrayOf(background), shadowOf(main).lastRequestedPermission.requestedPermissions)
        main.onRequestPermissionsResult(1002, arrayOf(background), granted)
        assertEquals(PodsService::class.java.name, shadowOf(main).nextStartedService.component!!.className)
    }

    @Test
    fun onlyCoarseGrantedAsksForBackgroundAndACancelledAnswerStartsNothing() {
        shadowOf(app).grantPermissions(coarse)
        val main = launch()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(1002, request.requestCode)
        assertArrayEquals(arrayOf(background), request.requestedPermissions)
        // An empty result array is what Android delivers when the request is cancelled, and it
        // must count as a denial.
        main.onRequestPermissionsResult(1002, arrayOf(background), intArrayOf())
        assertNull(shadowOf(main).nextStartedService)
    }
}
