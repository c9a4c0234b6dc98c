/*
 * Holds one order line for display; a missing amount shows as a dash.
 */
package com.quavadex.pos.domain

data class PickupOrderItem(
    val name: String,
    val spec: String?,
    val quantityText: String,
    val amountCent: Long?
) {
    val amountText: String
        get() = amountCent?.let(::formatCentText) ?: "—"
}
