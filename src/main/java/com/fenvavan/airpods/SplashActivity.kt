/*
 * Picks the first real screen by checking for a Bluetooth adapter, starts that activity, then
 * closes itself.
 */
package com.fenvavan.airpods

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        // A device without Bluetooth gets NoBtActivity's fixed screen instead.
        val next = if (BluetoothAdapter.getDefaultAdapter() == null) NoBtActivity::class.java else MainActivity::class.java
        startActivity(Intent(this, next))
        // Finishing drops the splash from the back stack, so Back from the next screen exits
        // rather than returning here.
        finish()
    }
}
