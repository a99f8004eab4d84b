/*
 * Creates the app-wide ad and billing objects once, when the process starts, so that screens can
 * reach them through the companion object.
 */
package com.lorvavo.SuteevAppfree

import android.app.Application
import com.lorvavo.SuteevAppFree.ads.InterstitialAds
import com.lorvavo.SuteevAppfree.bill.Billing

class SuteevAppfree : Application() {

    companion object {
        lateinit var iAds: InterstitialAds
        lateinit var billing: Billing
    }

    override fun onCreate() {
        super.onCreate()
        iAds = InterstitialAds()
        billing = Billing(this)
    }
}
