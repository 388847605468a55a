// Stand-in for the Google Mobile Ads SDK (an ad service is not rebuilt here): initialising does nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {}
}
