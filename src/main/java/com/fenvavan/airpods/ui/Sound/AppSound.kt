/*
 * Edits and stores one app's sound settings: two switches and two volume bars, for the media and
 * ring streams. onCreate fills the controls from the saved row, or from the live volumes, and only
 * then attaches listeners, so loading writes nothing back. After that, each toggle or bar step
 * calls save, which rewrites the whole row in one Realm transaction.
 */
package com.fenvavan.airpods.ui.Sound

import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.fenvavan.airpods.R
import com.fenvavan.airpods.ToSave

import io.realm.Realm

private const val TAG = "Realm"

/**
 * One app's sound rule, shown from its ToSave row (key pkgName) and saved back on every change.
 * WindowChangeDetectService applies it when the app comes to the front.
 */
class AppSound : AppCompatActivity() {
    val realm: Realm = Realm.getDefaultInstance()
    var pkgName = ""
    lateinit var isUse: Switch
    lateinit var isHeadSet: Switch
    lateinit var startMedia: SeekBar
    lateinit var startRingtone: SeekBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_sound)
        pkgName = intent.getStringExtra("AppPkgName") ?: ""
        findViewById<TextView>(R.id.appName).text = intent.getStringExtra("AppName")
        isUse = findViewById(R.id.isUse)
        isHeadSet = findViewById(R.id.isHeadSet)
        startMedia = findViewById(R.id.startMedia)
        startRingtone = findViewById(R.id.startRingtone)

        // With no saved row yet, the bars start at the current volumes.
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Null when this package has never been saved; each field below then falls back to off or
        // to the current stream volume.
        val saved = realm.where(ToSave::class.java).equalTo("pkgName", pkgName).findFirst()
        isUse.isChecked = saved?.isUse ?: false
        isHeadSet.isChecked = saved?.isHeadSet ?: false
        // Each max is set before its progress because SeekBar clamps progress into the range in
        // force at that moment, so the bar spans exactly 0 to the stream's maximum.
        startMedia.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        startMedia.progress = saved?.startMedia ?: audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        startRingtone.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
        startRingtone.progress = saved?.startRingtone ?: audioManager.getStreamVolume(AudioManager.STREAM_RING)

        // Registered only after the initial values are set; attaching them earlier would make
        // those setters call save and create a row for an app that was only viewed.
        isUse.setOnCheckedChangeListener { _, _ -> save() }
        isHeadSet.setOnCheckedChangeListener { _, _ -> save() }
        val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
            // Fires for every step of a drag and for programmatic changes as well, so one drag can
            // commit several transactions.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = save()
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
        startMedia.setOnSeekBarChangeListener(seekBarListener)
        startRingtone.setOnSeekBarChangeListener(seekBarListener)
    }

    /**
     * Finds the row by pkgName, or creates it with that key, inside the same transaction. It then
     * copies all four controls into the row, so each write reflects every control and not just the
     * one that changed.
     */
    private fun save() {
        realm.beginTransaction()
        val row = realm.where(ToSave::class.java).equalTo("pkgName", pkgName).findFirst()
            ?: realm.createObject(ToSave::class.java, pkgName)
        row.isUse = isUse.isChecked
        row.isHeadSet = isHeadSet.isChecked
        row.startMedia = startMedia.progress
        row.startRingtone = startRingtone.progress
        realm.commitTransaction()
        Log.d(TAG, "saved $pkgName")
    }
}
