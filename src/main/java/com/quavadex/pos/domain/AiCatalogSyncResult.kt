/*
 * Records a sync's mapping count, epoch-millisecond time, source and message, with an optional
 * activation code.
 */
package com.quavadex.pos.domain

data class AiCatalogSyncResult(
    val mappingCount: Int,
    val syncedAtEpochMs: Long,
    val source: String,
    val message: String,
    val aiActivationCode: String = "",
)
