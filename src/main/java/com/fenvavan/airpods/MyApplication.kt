/*
 * Initializes Realm when the application process starts, before any activity or service runs.
 */
package com.fenvavan.airpods

import android.app.Application
import io.realm.Realm

class MyApplication: Application() {
    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
    }
}
