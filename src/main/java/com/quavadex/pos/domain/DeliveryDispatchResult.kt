/*
 * Ties an order to its chosen quote, supplier order id and final fee in cents.
 */
package com.quavadex.pos.domain

data class DeliveryDispatchResult(
    val orderId: String,
    val selectedQuote: DeliveryQuote,
    val supplierOrderId: String,
    val finalFeeCent: Long
)
