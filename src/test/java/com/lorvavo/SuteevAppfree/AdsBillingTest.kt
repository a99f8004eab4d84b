/*
 * Checks under Robolectric that ads load before any purchase, and that a rek_off purchase reported
 * to the billing object hides the bill button and the banner. Helpers build fresh screens and then
 * run the main looper until idle, and a faked media player is installed before every test. The
 * purchase test calls onPurchasesUpdated directly with hand-built purchases, so no store is
 * needed.
 */
package com.lorvavo.SuteevAppfree

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 9 and 10: removing the ads by a purchase, and the ads. */
@RunWith(RobolectricTestRunner::class)
class AdsBillingTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun media() = phoneMediaPlayer()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun main() = Robolectric.buildActivity(MainTabsActivity::class.java).setup().get().also { idle() }

    private fun play() = Robolectric.buildActivity(ActivityPlay::class.java,
        Intent(app, ActivityPlay::class.java).putExtra("razd", "audio")).setup().get().also { idle() }

    @Test
    fun bannerAndInterstitialLoadUntilAdsAreBought() {
        main()
        // Building the main screen alone is expected to start the interstitial request.
        assertTrue(SuteevAppfree.iAds.interstitial!!.isLoading)
        val banner = play().findViewById<AdView>(R.id.adView)
        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue(banner.isLoading)
    }

    @Test
    fun aReportedRekOffPurchaseRemovesTheAdsForGood() {
        val main = main()
        val bill = main.findViewById<View>(R.id.buttonBill)
        bill.performClick()
        idle()
        // no billing service here: the real client answers "not bought"
        assertFalse(SuteevAppfree.billing.rekOff)
        assertEquals(View.VISIBLE, bill.visibility)

        // This purchase has the same state as the rek_off one below, so only its product id keeps
        // rekOff false.
        val otherSku = Purchase("""{"productId":"other","purchaseToken":"t1","purchaseState":0}""", "")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        SuteevAppfree.billing.onPurchasesUpdated(ok, mutableListOf(otherSku))
        assertFalse(SuteevAppfree.billing.rekOff)
        val rekOff = Purchase("""{"productId":"rek_off","purchaseToken":"t2","purchaseState":0}""", "")
        val canceled = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build()
        // A response code other than OK makes onPurchasesUpdated return before it looks at the
        // list.
        SuteevAppfree.billing.onPurchasesUpdated(canceled, mutableListOf(rekOff))
        assertFalse(SuteevAppfree.billing.rekOff)

        SuteevAppfree.billing.onPurchasesUpdated(ok, mutableListOf(rekOff))
        assertTrue(SuteevAppfree.billing.rekOff)
        // The button already on screen is hidden without rebuilding the main screen.
        assertEquals(View.GONE, bill.visibility)
        assertTrue(app.getSharedPreferences(app.getString(R.string.suteevpref), Context.MODE_PRIVATE)
            .getBoolean(app.getString(R.string.rek_off), false))

        // Clearing the in-memory flag makes the screens built below depend on the saved preference
        // alone.
        SuteevAppfree.billing.rekOff = false
        assertEquals(View.GONE, main().findViewById<View>(R.id.buttonBill).visibility)
        val play = play()
        assertEquals(View.GONE, play.findViewById<View>(R.id.adView).visibility)
        // With the banner gone, the content's bottom margin is expected to be 80.
        assertEquals(80, (play.findViewById<View>(R.id.linearLayout1).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
    }
}
