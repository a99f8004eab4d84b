/*
 * Hides the banner view when rekOff is set at the moment of the call; otherwise it builds a plain
 * ad request and loads it into the view found by id.
 */
package com.lorvavo.SuteevAppFree.ads

import android.app.Activity
import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.lorvavo.SuteevAppfree.SuteevAppfree

class BannerAds {

    fun showBanner(context: Context, activity: Activity, viewId: Int) {
        val adView = activity.findViewById<AdView>(viewId)
        if (SuteevAppfree.billing.rekOff) adView.visibility = View.GONE
        else adView.loadAd(AdRequest.Builder().build())
    }
}
