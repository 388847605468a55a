/*
 * Watches foreground window changes and, when an app with a saved Realm record comes up, either
 * mutes music or applies that app's stored music and ring volumes. Wired headset state comes from
 * a headset-plug receiver registered in onCreate. Bluetooth output is checked fresh on each
 * qualifying event. The `before` field keeps the same package from being handled twice in a row.
 * The Realm instance opens with the service and closes in onDestroy, where the receiver is also
 * unregistered.
 */
package com.fenvavan.airpods

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log
import android.view.accessibility.AccessibilityEvent

import com.fenvavan.airpods.ui.Setting.ToSetting

import io.realm.Realm

private const val TAG = "AccessService"

class WindowChangeDetectService: AccessibilityService() {
    override fun onInterrupt() {}
    /**
     * Opened when the service object is constructed; every query in onAccessibilityEvent uses this
     * one instance.
     */
    val realm: Realm = Realm.getDefaultInstance()
    /**
     * Changed only by earPhoneReceiver. ACTION_HEADSET_PLUG is a sticky broadcast, so registering
     * in onCreate delivers the current plug state.
     */
    var earPhone:Boolean= false
    /**
     * Holds the last package that passed the null check, whether or not it had a saved record, so
     * repeated events from one app are ignored.
     */
    var before = ""

    companion object {
        /**
         * Overwritten from the ToSetting record's headSetMode whenever a saved app comes to the
         * front. If no such record exists, it keeps its previous value.
         */
        var alwaysHeadset : Boolean = false
        var wireless : Boolean = false

    }
    var earPhoneReceiver : BroadcastReceiver? = null
    var audioManager: AudioManager? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate in WindowChange")

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val filter = IntentFilter()

        filter.addAction(AudioManager.ACTION_HEADSET_PLUG)

        earPhoneReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AudioManager.ACTION_HEADSET_PLUG) {
                    // A "state" of 1 means plugged. A value of 0, any other value, or a missing
                    // extra (default 0) all give false.
                    earPhone =  when(intent.getIntExtra("state", 0)) {
                        0 -> {
                            Log.d(TAG, "earphone out")
                            false
                        }
                        1 -> {
                            Log.d(TAG, "earphone in")
                            true
                        }
                        else -> {
                            Log.d(TAG, "else")
                            false
                        }
                    }
                }
            }

        }
        // Any error from unregistering is swallowed, so registration below always runs.
        try {

            unregisterReceiver(earPhoneReceiver)
        }catch (t : Throwable){
        }
        registerReceiver(earPhoneReceiver, filter)
    }

    override fun onAccessibilityEvent(event : AccessibilityEvent?) {
        event ?: return

        if(event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED){
            Log.d(TAG, "${event.packageName}")

            if(before == event.packageName){
                Log.d(TAG, "before and current are same")
                return
            }

            event.packageName ?: return

            val query =
                    realm.where(ToSave::class.java)
                        .equalTo("pkgName", event.packageName as String)

            val saved = query.findFirst()

            before = event.packageName as String
            if(saved != null){
                val query =
                        realm.where(ToSetting::class.java)
                            .equalTo("Setting", "Setting")

                val mode = query.findFirst()
                if(mode != null){
                    alwaysHeadset = mode.headSetMode
                }
                // Stops when neither rule applies. For example, isUse false and isHeadSet true
                // with alwaysHeadset false leaves volumes untouched.
                if(!saved.isUse && !(saved.isHeadSet && alwaysHeadset)) return
                // Refreshes `wireless` just before the headset check that reads it.
                isWirelessConnected()
                // The headset rule takes priority: music goes to 0 and the saved volumes are not
                // applied.
                if(saved.isHeadSet && alwaysHeadset && !earPhone && !wireless){
                    audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI)
                    return
                }
                if(saved.isUse){
                    Log.d(TAG, "Modify the volume")
                    audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, saved.startMedia, AudioManager.FLAG_SHOW_UI)
                    audioManager?.setStreamVolume(AudioManager.STREAM_RING, saved.startRingtone, AudioManager.FLAG_SHOW_UI)
                    return
                }
            }

        }
    }

    /**
     * Sets `wireless` true on the first output sink that is Bluetooth A2DP or SCO. The `return`
     * inside the inline forEach exits this function, which ends the scan.
     */
    private fun isWirelessConnected(){
        wireless = false
        audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.forEach{
            if(it.isSink && (it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)){
                wireless = true
                return
            }
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")

        realm.close()

        if(earPhoneReceiver != null){
            unregisterReceiver(earPhoneReceiver)
        }
    }
}
