/*
 * Opens AppSound for one package, changes its two switches and two seek bars, and checks that each
 * change reached the ToSave row keyed by that package without any save action. A second AppSound
 * for the same package must then read the row back into its controls.
 */
package com.fenvavan.airpods.ui

import android.content.Intent
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.fenvavan.airpods.R
import com.fenvavan.airpods.ToSave
import com.fenvavan.airpods.ui.Sound.AppSound
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** One app's sound rule, shown and saved as its ToSave row. */
@RunWith(RobolectricTestRunner::class)
class AppSoundTest {
    private fun open(): AppSound {
        val intent = Intent(RuntimeEnvironment.getApplication(), AppSound::class.java)
            .putExtra("AppName", "Maps").putExtra("AppPkgName", "com.example.maps")
        return Robolectric.buildActivity(AppSound::class.java, intent).setup().get()
    }

    @Test
    fun changesAreSavedUnderThePackageAndShownAgain() {
        val screen = open()
        assertEquals("Maps", screen.findViewById<TextView>(R.id.appName).text.toString())
        screen.findViewById<Switch>(R.id.isUse).isChecked = true
        screen.findViewById<Switch>(R.id.isHeadSet).isChecked = true
        // Progress is set in code, not by a user, and it must still be saved.
        screen.findViewById<SeekBar>(R.id.startMedia).progress = 5
        screen.findViewById<SeekBar>(R.id.startRingtone).progress = 3

        val row = Realm.getDefaultInstance().where(ToSave::class.java).equalTo("pkgName", "com.example.maps").findFirst()!!
        assertEquals(listOf(true, true, 5, 3), listOf(row.isUse, row.isHeadSet, row.startMedia, row.startRingtone))

        val again = open()
        assertTrue(again.findViewById<Switch>(R.id.isUse).isChecked)
        assertEquals(5, again.findViewById<SeekBar>(R.id.startMedia).progress)
        assertEquals(3, again.findViewById<SeekBar>(R.id.startRingtone).progress)
    }
}
