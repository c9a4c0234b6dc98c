/*
 * Pairs a list of catalog mappings with an activation code so both travel together.
 */
package com.quavadex.pos.domain

data class AiCatalogFetchResult(
    val mappings: List<AiCatalogMapping>,
    val activationCode: String,
)
