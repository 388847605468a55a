/*
 * Sets PodsService's shared levels before launching MainActivity, then reads the Battery tab after
 * sleeping past a second and idling the looper. Status 7 shows as 75% and 0xA as 100%, with +
 * while charging. A case status of 0xF keeps the last case level shown, and both pods at 0xF show
 * the disconnected string.
 */
package com.fenvavan.airpods.ui

import android.os.Looper
import android.widget.TextView
import com.fenvavan.airpods.MainActivity
import com.fenvavan.airpods.PodsService
import com.fenvavan.airpods.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Battery tab follows PodsService's levels each second. */
@RunWith(RobolectricTestRunner::class)
class BatteryFragmentTest {
    @Test
    fun showsPercentsChargingTheKeptCaseLevelAndDisconnected() {
        PodsService.leftStatus = 7
        PodsService.chargeL = true
        PodsService.rightStatus = 0xA
        PodsService.chargeR = true
        PodsService.caseStatus = 8
        PodsService.chargeCase = false
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        fun text(id: Int): String {
            // 1.1 s of real time lets the once-a-second refresh come due before the looper is
            // idled.
            Thread.sleep(1100)
            shadowOf(Looper.getMainLooper()).idle()
            return main.findViewById<TextView>(id).text.toString()
        }
        assertEquals("Left :75%+", text(R.id.LeftBattery))
        assertEquals("Right :100%", text(R.id.RightBattery))
        assertEquals("Case :85%", text(R.id.CaseBattery))

        PodsService.caseStatus = 0xF
        assertEquals("Case :85%", text(R.id.CaseBattery))

        // After pause and resume the new case level 0xA is shown and then kept when 0xF follows.
        controller.pause().resume()
        PodsService.caseStatus = 0xA
        assertEquals("Case :100%", text(R.id.CaseBattery))
        PodsService.caseStatus = 0xF
        assertEquals("Case :100%", text(R.id.CaseBattery))

        PodsService.leftStatus = 0xF
        PodsService.rightStatus = 0xF
        assertEquals(main.getString(R.string.status_disconnected), text(R.id.LeftBattery))
    }
}
