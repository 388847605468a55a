/*
 * Feeds WindowChangeDetectService window-state accessibility events and checks the music and ring
 * volumes it leaves behind. Each test stores ToSave rows by package name before calling enter, and
 * some also store a ToSetting row with headSetMode. setUp resets the companion alwaysHeadset flag
 * and sets music to 9 and ring to 4, so an unchanged pair shows that no rule was applied.
 */
package com.fenvavan.airpods

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import com.fenvavan.airpods.ui.Setting.ToSetting
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/** The saved rule of the app that comes to the front sets the volumes. */
@RunWith(RobolectricTestRunner::class)
class WindowChangeDetectServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val audio = context.getSystemService(AudioManager::class.java)
    private val realm = Realm.getDefaultInstance()
    private lateinit var service: WindowChangeDetectService

    @Before
    fun setUp() {
        WindowChangeDetectService.alwaysHeadset = false
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0)
        service = Robolectric.setupService(WindowChangeDetectService::class.java)
    }

    private fun rule(pkgName: String, isUse: Boolean, isHeadSet: Boolean) {
        realm.beginTransaction()
        realm.createObject(ToSave::class.java, pkgName).apply {
            this.isUse = isUse
            this.isHeadSet = isHeadSet
            // 3 and 2 differ from setUp's 9 and 4, so an applied rule shows in both streams.
            startMedia = 3
            startRingtone = 2
        }
        realm.commitTransaction()
    }

    private fun headsetMode() {
        realm.beginTransaction()
        realm.createObject(ToSetting::class.java, "Setting").headSetMode = true
        realm.commitTransaction()
    }

    private fun enter(pkgName: String) {
        // A fresh event is built for each call and carries only the type and package name the
        // service is given.
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        event.packageName = pkgName
        service.onAccessibilityEvent(event)
    }

    private fun assertVolumes(music: Int, ring: Int) {
        assertEquals(music, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(ring, audio.getStreamVolume(AudioManager.STREAM_RING))
    }

    @Test
    fun enteringAnAppAppliesItsVolumesOncePerSwitch() {
        rule("com.example.video", isUse = true, isHeadSet = false)
        enter("com.example.video")
        assertVolumes(3, 2)
        // Entering the same package again must not reapply the rule, so music set to 7 by hand
        // survives until another app comes in between.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        enter("com.example.video")
        assertVolumes(7, 2)
        enter("com.example.other")
        enter("com.example.video")
        assertVolumes(3, 2)
    }

    @Test
    fun appsWithoutAnActiveRuleKeepTheVolumes() {
        // isUse false with isHeadSet true and no headset mode stored must leave both volumes
        // alone, just like a package with no row.
        rule("com.example.off", isUse = false, isHeadSet = true)
        enter("com.example.none")
        enter("com.example.off")
        assertVolumes(9, 4)
    }

    @Test
    fun headsetRuleMutesMusicOnlyWithoutWiredOrBluetoothOutput() {
        // Headset mode is stored first, since the headset branch of the rules depends on it.
        headsetMode()
        rule("com.example.quiet", isUse = false, isHeadSet = true)
        rule("com.example.both", isUse = true, isHeadSet = true)
        enter("com.example.quiet")
        // With no wired or Bluetooth output, the headset rule mutes music to 0, and ring stays at
        // 4 because isUse is false.
        assertVolumes(0, 4)

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        // A plug broadcast with state 1 counts as wired output, so the headset rule does not mute
        // and the isUse volumes 3 and 2 apply.
        context.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1))
        shadowOf(Looper.getMainLooper()).idle()
        enter("com.example.both")
        assertVolumes(3, 2)

        context.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0))
        shadowOf(Looper.getMainLooper()).idle()
        val a2dp = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        ReflectionHelpers.setField(ReflectionHelpers.getField(a2dp, "mPort"), "mRole", 2) // AudioPort.ROLE_SINK
        // After unplugging, an A2DP sink output keeps music at 9, and ring stays at 2 from the
        // previous rule.
        shadowOf(audio).setOutputDevices(listOf(a2dp))
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        enter("com.example.quiet")
        assertVolumes(9, 2)
    }
}
