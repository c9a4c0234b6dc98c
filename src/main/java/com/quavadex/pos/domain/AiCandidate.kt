package com.quavadex.pos.domain

/** AI 识别候选项。 */
data class AiCandidate(
    val productId: String,
    val skuId: String,
    val displayName: String,
    val confidence: Double,
    val modelVersion: String,
)
