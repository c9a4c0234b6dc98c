/*
 * Adapts MainActivity to PickupVerifyView.Host. Gateway and cashier lookups read activity state,
 * and scan and print requests go back to the activity. Each verified pickup is kept in a capped
 * history, recorded in the shift store and followed by an order refresh.
 */
package com.quavadex.pos

import com.quavadex.pos.device.FulfillmentGateway
import com.quavadex.pos.device.PosAccountSessionStore
import com.quavadex.pos.domain.PickupVerifyResult
import com.quavadex.pos.domain.PrintJob

// PickupVerifyView host backed by MainActivity's gateway and print chain.
internal class PickupHost(private val activity: MainActivity) : PickupVerifyView.Host {
    override fun pickupGateway(): FulfillmentGateway = activity.adapters.gateway

    /**
     * A new PosAccountSessionStore is built from the application context on every call, and the
     * returned name may be null.
     */
    override fun pickupCashierName(): String? = PosAccountSessionStore(activity.applicationContext).username()

    override fun startPickupScan() {
        activity.startPickupCodeScan()
    }

    override fun onPickupVerified(result: PickupVerifyResult) {
        activity.recentPickupVerifies.add(result)
        // Keeps at most 50 entries by dropping the oldest. For example, adding a 51st entry
        // removes index 0 and leaves 50.
        if (activity.recentPickupVerifies.size > 50) activity.recentPickupVerifies.removeAt(0)
        activity.shiftStore.recordPickupVerify()
        activity.refreshOrdersInBackground(false)
    }

    /**
     * Builds the receipt job from the result first, then sends it through the activity's existing
     * print path and returns that PrintJob.
     */
    override fun printPickupReceipt(result: PickupVerifyResult): PrintJob =
        activity.printReceiptThroughExistingChain(activity.pickupReceiptJob(result))
}
