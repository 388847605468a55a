/*
 * One launchable app's label, icon and package name for the app list.
 */
package com.fenvavan.airpods.ui.Sound

import android.graphics.drawable.Drawable

class AppData(
    var name: String,
    img: Drawable,
    var pkgName: String
) {
    var appIcon: Drawable = img
}
