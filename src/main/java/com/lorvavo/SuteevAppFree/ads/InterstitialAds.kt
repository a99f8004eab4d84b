/*
 * Holds one full-screen ad. Load replaces it with a new one and starts its request, and Show
 * displays it only once it has loaded and while ads are not bought.
 */
package com.lorvavo.SuteevAppFree.ads

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.lorvavo.SuteevAppfree.SuteevAppfree

/**
 * The full-screen ad, with Google's published test ad unit.
 */
class InterstitialAds {

    var interstitial: InterstitialAd? = null
        private set

    fun Load(activity: Activity) {
        interstitial = InterstitialAd(activity).apply {
            adUnitId = "ca-app-pub-3940256099942544/1033173712"
            loadAd(AdRequest.Builder().build())
        }
    }

    fun Show(activity: Activity) {
        // Before any Load the ad is null, so the null-safe check is false and nothing is shown.
        if (!SuteevAppfree.billing.rekOff && interstitial?.isLoaded == true) interstitial?.show()
    }
}
