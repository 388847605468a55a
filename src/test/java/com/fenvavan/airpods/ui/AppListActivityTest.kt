/*
 * Registers three launcher activities with the shadow package manager, then checks
 * AppListActivity's list, its name filter and the intent a tap starts. rows renders every adapter
 * position through getView to read the shown label, so it sees exactly what the filter left. The
 * first and last checks count only the three known labels, so any other launcher apps in the list
 * do not affect them.
 */
package com.fenvavan.airpods.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.fenvavan.airpods.R
import com.fenvavan.airpods.ui.Sound.AppListActivity
import com.fenvavan.airpods.ui.Sound.AppSound
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launcher apps listed, searched, and a tap opens that app's rule. */
@RunWith(RobolectricTestRunner::class)
class AppListActivityTest {
    @Test
    fun listsLauncherAppsFiltersByNameAndOpensTheTappedApp() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for ((label, pkg) in listOf("Maps" to "com.example.maps", "Gmail" to "com.example.gmail", "Camera" to "com.example.camera")) {
            shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    packageName = pkg
                    name = "$pkg.Main"
                    // nonLocalizedLabel is the label the list shows and the tap passes on as
                    // AppName.
                    nonLocalizedLabel = label
                    applicationInfo = ApplicationInfo().apply { packageName = pkg }
                }
            })
        }
        val screen = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.applist)
        fun rows() = (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.rowText).text.toString()
        }
        assertEquals(listOf("Camera", "Gmail", "Maps"), rows().filter { it in setOf("Maps", "Gmail", "Camera") }.sorted())

        // "MA" must keep Maps and Gmail but drop Camera, so the filter matches the text anywhere
        // in the label, ignoring case.
        screen.findViewById<EditText>(R.id.editText).setText("MA")
        assertEquals(setOf("Maps", "Gmail"), rows().toSet())

        val position = rows().indexOf("Gmail")
        // The filtered position is passed in, so the tap must resolve against the filtered list
        // and yield Gmail's package.
        list.performItemClick(null, position, list.adapter.getItemId(position))
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(AppSound::class.java.name, opened.component!!.className)
        assertEquals("Gmail", opened.getStringExtra("AppName"))
        assertEquals("com.example.gmail", opened.getStringExtra("AppPkgName"))

        // Clearing the text must bring back all three rows.
        screen.findViewById<EditText>(R.id.editText).setText("")
        assertEquals(3, rows().count { it in setOf("Maps", "Gmail", "Camera") })
    }
}
