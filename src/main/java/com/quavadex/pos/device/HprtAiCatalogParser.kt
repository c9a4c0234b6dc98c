/*
 * Parses a JSON object keyed by integer class IDs into a map of catalog entries, and blank input
 * gives an empty map. A non-integer key, a missing text field or a confidence outside 0..100
 * throws IllegalArgumentException, and each ID also passes through HprtPlu.requireValid.
 */
package com.quavadex.pos.device

import org.json.JSONObject

object HprtAiCatalogParser {
    fun parse(json: String): Map<Int, HprtAiCatalogEntry> {
        if (json.isBlank()) return emptyMap()
        val root = JSONObject(json)
        return root.keys().asSequence().associate { key ->
            val classId = requireNotNull(key.toIntOrNull()) {
                "AI catalog class ID must be an integer: $key"
            }
            HprtPlu.requireValid(classId)
            // getJSONObject throws JSONException if the value is not an object.
            val item = root.getJSONObject(key)
            val entry = HprtAiCatalogEntry(
                productId = requiredText(item, "productId", classId),
                skuId = requiredText(item, "skuId", classId),
                displayName = requiredText(item, "displayName", classId),
                minimumConfidencePercent = item.optInt("minimumConfidencePercent", 0)
            )
            require(entry.minimumConfidencePercent in 0..100) {
                "AI catalog class $classId has invalid minimumConfidencePercent"
            }
            classId to entry
        }
    }

    /**
     * optString returns an empty string for an absent field. Because the value is trimmed, a
     * whitespace-only value counts as missing.
     */
    private fun requiredText(item: JSONObject, field: String, classId: Int): String =
        item.optString(field).trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("AI catalog class $classId is missing $field")
}
