/*
 * Starts the app from SplashActivity and checks where it lands. With Bluetooth it opens
 * MainActivity on the Battery tab, and with Bluetooth reported unsupported it opens NoBtActivity.
 * launch builds the splash, requires it to finish itself, and returns the intent it started, which
 * each test then uses to build the next activity.
 */
package com.fenvavan.airpods

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private fun launch(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun splashOpensMainActivityOnTheBatteryTab() {
        val next = launch()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(R.id.navigation_battery, main.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        assertTrue(main.findViewById<TextView>(R.id.LeftBattery).isShown)
        assertEquals(main.getString(R.string.title_battery), main.supportActionBar!!.title.toString())
    }

    @Test
    fun splashOpensNoBtActivityWithoutBluetooth() {
        // Must be set before launch, since the splash chooses its target while it is being set up.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val next = launch()
        assertEquals(NoBtActivity::class.java.name, next.component!!.className)
        // Only checks that NoBtActivity sets up from that intent without throwing.
        Robolectric.buildActivity(NoBtActivity::class.java, next).setup()
    }
}
