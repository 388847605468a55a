/*
 * Realm-stored app settings keyed by Setting; defaults on every column give Realm the no-argument
 * constructor it needs.
 */
package com.fenvavan.airpods.ui.Setting

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ToSetting(
    @PrimaryKey var Setting: String = "",
    var deviceName: String = "",
    var headSetMode: Boolean = false,
    var detectAlways: Boolean = false
) : RealmObject()
