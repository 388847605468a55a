// Stand-in for the Google Mobile Ads SDK's banner (an ad service is not rebuilt here): an empty view
// that layouts can hold; loading an ad shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}
