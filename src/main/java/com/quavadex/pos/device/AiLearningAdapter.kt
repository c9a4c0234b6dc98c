/*
 * Each call adds one learning sample for the given SKU and returns its result.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.AiLearningResult

/** Appends a learning sample for one SKU. */
fun interface AiLearningAdapter {
    fun learnSku(skuId: String): AiLearningResult
}
