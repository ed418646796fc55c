// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
// that MainActivity calls. It fetches nothing; a loaded AdView shows a plain dark grey banner.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

object MobileAds {
    /**
     * Ignores its arguments and does nothing here, whereas the real SDK sets up its ad services in
     * this call.
     */
    fun initialize(context: Context, applicationCode: String) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Stored but never called in this stub; the real AdView reports ad loading events to its
     * listener.
     */
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        setBackgroundColor(Color.DKGRAY)
    }
}
