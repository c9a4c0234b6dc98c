/*
 * One price offer: an id, gateway and carrier names, and a fee in whole cents.
 */
package com.quavadex.pos.domain

data class DeliveryQuote(
    val quoteId: String,
    val gateway: String,
    val carrier: String,
    val feeCent: Long
)
