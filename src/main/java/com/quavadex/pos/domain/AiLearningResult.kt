/*
 * Holds a PLU number, SKU and display name, plus whether an append took place.
 */
package com.quavadex.pos.domain

data class AiLearningResult(
    val plu: Int,
    val skuId: String,
    val displayName: String,
    val appended: Boolean,
)
