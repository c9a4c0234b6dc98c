/*
 * Links one AI class to a product and SKU. The confidence threshold defaults to 0.
 */
package com.quavadex.pos.device

data class HprtAiCatalogEntry(
    val productId: String,
    val skuId: String,
    val displayName: String,
    val minimumConfidencePercent: Int = 0
)
