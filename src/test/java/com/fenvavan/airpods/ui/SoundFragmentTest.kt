/*
 * Drives MainActivity's setting tab under Robolectric. Row 0 must toggle headset mode in the
 * stored ToSetting, WindowChangeDetectService's static flag, the row's own MenuData and a toast.
 * Row 1 must show MainActivity's static progress dialog and start AppListActivity, whose setup
 * hides it. Row 2 starts AirpodsSettingActivity.
 */
package com.fenvavan.airpods.ui

import android.os.Looper
import android.widget.ListView
import com.fenvavan.airpods.MainActivity
import com.fenvavan.airpods.R
import com.fenvavan.airpods.WindowChangeDetectService
import com.fenvavan.airpods.ui.Setting.AirpodsSettingActivity
import com.fenvavan.airpods.ui.Setting.MenuData
import com.fenvavan.airpods.ui.Setting.ToSetting
import com.fenvavan.airpods.ui.Sound.AppListActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Setting tab's menu. */
@RunWith(RobolectricTestRunner::class)
class SoundFragmentTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun menu(): ListView {
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_setting
        // Runs the tab switch queued on the main looper, so the menu list exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // Drops activities started during setup, so nextStartedActivity later returns only what a
        // row click started.
        shadowOf(main).clearNextStartedActivities()
        return main.findViewById(R.id.menuList)
    }

    private fun ListView.click(position: Int) {
        // Builds the row view from the adapter, so no laid-out list children are needed.
        performItemClick(adapter.getView(position, null, this), position, adapter.getItemId(position))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstRowSwitchesHeadsetModeSavesItAndOffersTheOtherMode() {
        // The flag is static and outlives tests; resetting it makes the first click's switch to
        // true observable.
        WindowChangeDetectService.alwaysHeadset = false
        val list = menu()
        val row = list.adapter.getItem(0) as MenuData
        assertEquals(R.string.headsetmode, row.textId)

        list.click(0)
        // Queried once: the object is the stored one, so the second click's change shows without a
        // new query.
        val setting = Realm.getDefaultInstance().where(ToSetting::class.java).equalTo("Setting", "Setting").findFirst()!!
        assertTrue(setting.headSetMode)
        assertTrue(WindowChangeDetectService.alwaysHeadset)
        assertEquals(R.string.normalmode, row.textId)
        assertEquals(R.drawable.ic_block_black_24dp, row.iconId)
        assertEquals("헤드셋 모드로 변경되었습니다.", ShadowToast.getTextOfLatestToast())

        list.click(0)
        assertFalse(setting.headSetMode)
        assertEquals(R.string.headsetmode, row.textId)
        assertEquals("일반 모드로 변경되었습니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherRowsOpenTheAppListBehindASpinnerAndThePodsSettings() {
        val list = menu()
        list.click(1)
        assertTrue(MainActivity.progress.isShowing)
        val appList = shadowOf(main).nextStartedActivity
        assertEquals(AppListActivity::class.java.name, appList.component!!.className)
        // Creating the started AppListActivity from the captured intent is what dismisses the
        // spinner and clears progressShowing.
        Robolectric.buildActivity(AppListActivity::class.java, appList).setup()
        assertFalse(MainActivity.progress.isShowing)
        assertFalse(MainActivity.progressShowing)

        list.click(2)
        assertEquals(AirpodsSettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
