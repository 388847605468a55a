/*
 * Shows the fixed activity_no_bt layout; it holds no logic, state or navigation of its own.
 */
package com.fenvavan.airpods

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class NoBtActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_bt)
    }

}
