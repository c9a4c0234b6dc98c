/*
 * Holds the live class-to-entry map in an AtomicReference. Replacement validates every mapping
 * before one set call, so readers see either the old map or the new one, and a failed replace
 * keeps the old map.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.AiCatalogMapping
import java.util.concurrent.atomic.AtomicReference

class HprtAiCatalogStore(initial: Map<Int, HprtAiCatalogEntry>) {
    private val current = AtomicReference(initial.toMap())

    fun snapshot(): Map<Int, HprtAiCatalogEntry> = current.get()

    fun replace(mappings: List<AiCatalogMapping>) {
        val next = mappings.associate { mapping ->
            require(mapping.minimumConfidencePercent in 0..100) {
                "AI mapping confidence must be 0..100"
            }
            HprtPlu.requireValid(mapping.classId) to HprtAiCatalogEntry(
                productId = mapping.productId,
                skuId = mapping.skuId,
                displayName = mapping.displayName,
                minimumConfidencePercent = mapping.minimumConfidencePercent
            )
        }
        // associate collapses duplicate keys, so IDs 5, 5 and 7 give two entries against three
        // mappings and the call throws.
        require(next.size == mappings.size) { "Backend returned duplicate AI class IDs" }
        current.set(next)
    }
}
