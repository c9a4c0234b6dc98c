/*
 * One call refreshes the mappings and returns a result describing that sync.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.AiCatalogSyncResult

/** Refreshes the AI class mappings and reports the outcome. */
fun interface AiCatalogSyncAdapter {
    fun refresh(): AiCatalogSyncResult
}
