/*
 * Links a numeric class id to a product, SKU, display name and minimum confidence percentage.
 */
package com.quavadex.pos.domain

data class AiCatalogMapping(
    val classId: Int,
    val productId: String,
    val skuId: String,
    val displayName: String,
    val minimumConfidencePercent: Int,
)
