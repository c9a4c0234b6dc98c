/*
 * Describes an order the POS fulfils, with its items. deliveryType defaults to NORMAL and
 * pickupCode to null.
 */
package com.quavadex.pos.domain

data class PosOrder(
    val id: String,
    val orderNo: String,
    val fulfillmentCode: String,
    val warehouseId: String,
    val deliveryMethod: DeliveryMethod,
    val items: List<PosOrderItem>,
    val deliveryType: String = "NORMAL",
    val pickupCode: String? = null
) {
    /**
     * The match ignores case, so "pickup" also counts. The NORMAL default and any other value give
     * false.
     */
    val isPickup: Boolean
        get() = deliveryType.equals("PICKUP", ignoreCase = true)
}
