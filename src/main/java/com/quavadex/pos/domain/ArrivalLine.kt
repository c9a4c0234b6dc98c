/*
 * Describes one arrival item with product and SKU names, an integer quantity and preformatted
 * supply price.
 */
package com.quavadex.pos.domain

data class ArrivalLine(val productName: String, val skuName: String, val quantity: Int, val supplyPriceText: String)
