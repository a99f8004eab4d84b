/*
 * Runs the purchase that turns ads off. launchBilling looks up the product and opens Play's
 * purchase flow, and the client's answer comes back in onPurchasesUpdated. A bought rek_off item
 * is acknowledged if it is not already, and then it sets rekOff, saves the flag in the app's
 * preferences and calls every registered listener. The client begins connecting as soon as the
 * object is built.
 */
package com.lorvavo.SuteevAppfree.bill

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.lorvavo.SuteevAppfree.R

/**
 * The "remove ads" purchase through Google Play's billing client.
 */
class Billing(private val context: Context) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Only onPurchasesUpdated sets this to true; the ad classes read it at the time of each call.
     */
    var rekOff = false

    val mBillingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(this).enablePendingPurchases().build()

    /** Screens that change once ads are bought. */
    object RekOffChange {
        // Kept in an object, so one list serves every Billing instance; each entry is called once
        // for each accepted rek_off purchase.
        val rekoffListeners: MutableList<InterfaceRefreshList> = ArrayList()
    }

    interface InterfaceRefreshList {
        fun refreshListRequest()
    }

    init {
        mBillingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {}

    override fun onBillingServiceDisconnected() {}

    fun launchBilling(sku: String, activity: Activity) {
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType(BillingClient.SkuType.INAPP).build()
        // The answer arrives on a callback. If no product matches the sku, the list is null or
        // empty and no purchase flow starts.
        mBillingClient.querySkuDetailsAsync(params) { _, skuDetails ->
            skuDetails?.firstOrNull()?.let {
                mBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(it).build())
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        // A null list with an OK code ends the whole call.
        for (purchase in purchases ?: return) {
            // Other products and purchases not yet in the purchased state are skipped, so only a
            // bought rek_off turns the ads off.
            if ("rek_off" !in purchase.skus || purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            if (!purchase.isAcknowledged) {
                mBillingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) {}
            }
            rekOff = true
            context.getSharedPreferences(context.getString(R.string.suteevpref), Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.rek_off), true).apply()
            RekOffChange.rekoffListeners.forEach { it.refreshListRequest() }
        }
    }
}
