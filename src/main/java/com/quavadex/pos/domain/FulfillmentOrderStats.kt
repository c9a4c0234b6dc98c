/*
 * Sorts fulfillment orders into count buckets through from, which makes one pass over the list per
 * bucket. The buckets can overlap: a non-pickup order with a carrier number and status
 * READY_TO_DISPATCH counts in both pendingDispatch and delivering.
 */
package com.quavadex.pos.domain

data class FulfillmentOrderStats(
    val total: Int,
    val processCount: Int,
    val pendingDispatch: Int,
    val delivering: Int,
    val pickupTotal: Int,
    val exceptions: Int,
    val refundedCount: Int
) {
    companion object {
        /**
         * An order is an exception when weighStatus is EXCEPTION, fulfillmentStatus is EXCEPTION
         * or FAILED, or delivery is cancelled; all three delivery buckets leave these orders out.
         */
        private fun isExceptionOrder(summary: FulfillmentOrderSummary): Boolean =
            summary.weighStatus == "EXCEPTION" ||
                summary.fulfillmentStatus in setOf("EXCEPTION", "FAILED") ||
                summary.deliveryCancelled

        /**
         * An empty list gives all zeros, and refundedCount counts any positive refund whatever the
         * order's other buckets are.
         */
        fun from(orders: List<FulfillmentOrderSummary>): FulfillmentOrderStats = FulfillmentOrderStats(
            total = orders.size,
            processCount = orders.count { !it.isPickup && it.carrierOrderNo == null && !isExceptionOrder(it) && it.fulfillmentStatus != "READY_TO_DISPATCH" },
            pendingDispatch = orders.count { !it.isPickup && !isExceptionOrder(it) && it.fulfillmentStatus == "READY_TO_DISPATCH" },
            delivering = orders.count { !it.isPickup && it.carrierOrderNo != null && !isExceptionOrder(it) },
            pickupTotal = orders.count { it.isPickup },
            exceptions = orders.count { isExceptionOrder(it) },
            refundedCount = orders.count { it.refundAmountCent > 0 }
        )
    }
}
