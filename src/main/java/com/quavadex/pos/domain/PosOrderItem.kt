/*
 * Describes one expected order line by SKU and sale mode. Tare defaults to zero grams and unit
 * price to zero cents.
 */
package com.quavadex.pos.domain

data class PosOrderItem(
    val id: String,
    val productId: String,
    val skuId: String,
    val productName: String,
    val skuName: String,
    val saleMode: SaleMode,
    val expectedQuantity: Int,
    val expectedWeightGram: Long? = null,
    val barcode: String? = null,
    val presetTareGram: Long = 0,
    val unitPriceCent: Long = 0
)
