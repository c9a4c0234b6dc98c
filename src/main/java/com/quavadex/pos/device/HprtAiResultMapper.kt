/*
 * Converts raw class-id and match-percent pairs into product candidates. Every percent must be in
 * 0..100, class ids missing from the catalog are dropped, the rest must meet a threshold, and the
 * survivors are ordered by descending confidence.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.AiCandidate

object HprtAiResultMapper {
    const val MODEL_VERSION = "HPRTSmart_v2.002"

    fun map(
        rawResults: List<HprtAiRawResult>,
        catalog: Map<Int, HprtAiCatalogEntry>,
        minimumConfidencePercent: Int,
    ): List<AiCandidate> {
        require(minimumConfidencePercent in 0..100) { "AI minimum confidence must be 0..100" }
        return rawResults.asSequence()
            .onEach { raw -> require(raw.matchPercent in 0..100) { "Invalid AI confidence: ${raw.matchPercent}" } }
            .mapNotNull { raw -> catalog[raw.classId]?.let { raw to it } }
            .filter { (raw, entry) -> raw.matchPercent >= maxOf(minimumConfidencePercent, entry.minimumConfidencePercent) }
            .sortedByDescending { it.first.matchPercent }
            .map { (raw, entry) ->
                AiCandidate(
                    productId = entry.productId,
                    skuId = entry.skuId,
                    displayName = entry.displayName,
                    confidence = raw.matchPercent / 100.0,
                    modelVersion = MODEL_VERSION,
                )
            }
            .toList()
    }
}
