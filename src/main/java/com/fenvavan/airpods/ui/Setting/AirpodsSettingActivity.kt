/*
 * Shows the saved pods name and the detect-always switch, lists bonded devices by name, and writes
 * each change into the single ToSetting row keyed "Setting". onCreate reads that row once to fill
 * the views. Both listeners then go through save and mirror the new value into PodsService's
 * companion fields.
 */
package com.fenvavan.airpods.ui.Setting

import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.fenvavan.airpods.PodsService
import com.fenvavan.airpods.R

import io.realm.Realm

/**
 * Picks the pods among the bonded devices (the name the notification's connect button looks for)
 * and switches "detect always", both kept in the "Setting" row.
 */
class AirpodsSettingActivity : AppCompatActivity() {
    val realm: Realm = Realm.getDefaultInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_airpods_setting)
        // Null until the first save, so the safe calls below fall back to an empty name and an
        // unchecked switch.
        val setting = realm.where(ToSetting::class.java).equalTo("Setting", "Setting").findFirst()

        val deviceName = findViewById<TextView>(R.id.deviceName)
        deviceName.text = setting?.deviceName
        val detectAlways = findViewById<Switch>(R.id.detectAlways)
        detectAlways.isChecked = setting?.detectAlways ?: false
        detectAlways.setOnCheckedChangeListener { _, checked ->
            save { it.detectAlways = checked }
            PodsService.allDetect = checked
        }

        // With no adapter the list is empty, and devices without a name are dropped. The click
        // listener captures this same snapshot, so positions index it.
        val names = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.mapNotNull { it.name } ?: listOf()
        val list = findViewById<ListView>(R.id.deviceList)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        list.setOnItemClickListener { _, _, position, _ ->
            save { it.deviceName = names[position] }
            deviceName.text = names[position]
            // The connect button looks the device up again by the new name.
            PodsService.device = null
        }
    }

    /**
     * createObject with key "Setting" runs only when no row exists, so the first save creates the
     * row and later saves update it. change runs inside the transaction because Realm rejects
     * writes outside one.
     */
    private fun save(change: (ToSetting) -> Unit) {
        realm.beginTransaction()
        change(realm.where(ToSetting::class.java).equalTo("Setting", "Setting").findFirst()
            ?: realm.createObject(ToSetting::class.java, "Setting"))
        realm.commitTransaction()
    }
}
