/*
 * Checks that both settings round-trip through the ToSetting row. Two named bonded devices are
 * registered, Pods is clicked and detect-always is switched on. The test then checks the row,
 * PodsService.allDetect and a freshly built second activity. The second activity reads the row
 * again, so it proves the values were committed, not only shown.
 */
package com.fenvavan.airpods.ui

import android.bluetooth.BluetoothAdapter
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.fenvavan.airpods.PodsService
import com.fenvavan.airpods.R
import com.fenvavan.airpods.ui.Setting.AirpodsSettingActivity
import com.fenvavan.airpods.ui.Setting.ToSetting
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pods picked among the bonded devices, and "detect always". */
@RunWith(RobolectricTestRunner::class)
class AirpodsSettingActivityTest {
    @Test
    fun pickedDeviceAndDetectAlwaysAreSavedAndShownAgain() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val devices = listOf("Watch" to "01:02:03:04:05:06", "Pods" to "AA:BB:CC:DD:EE:FF").map { (name, address) ->
            adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        }
        shadowOf(adapter).setBondedDevices(devices.toSet())
        val screen = Robolectric.buildActivity(AirpodsSettingActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.deviceList)
        // List order follows the bonded set, so the Pods row is searched for instead of assuming a
        // position.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == "Pods" }
        // performItemClick reaches the activity's item listener, which saves the name at that
        // position.
        list.performItemClick(null, position, position.toLong())
        // Setting isChecked in code fires the change listener just as a tap would.
        screen.findViewById<Switch>(R.id.detectAlways).isChecked = true

        val setting = Realm.getDefaultInstance().where(ToSetting::class.java).equalTo("Setting", "Setting").findFirst()!!
        assertEquals("Pods", setting.deviceName)
        assertTrue(setting.detectAlways)
        assertTrue(PodsService.allDetect)

        val again = Robolectric.buildActivity(AirpodsSettingActivity::class.java).setup().get()
        assertEquals("Pods", again.findViewById<TextView>(R.id.deviceName).text.toString())
        assertTrue(again.findViewById<Switch>(R.id.detectAlways).isChecked)
    }
}
