/*
 * Fetches the mappings for the fixed vendor constant and the mapper's model version and hands them
 * to the store. It then reports the mapping count, the clock time, a BACKEND source and the
 * activation code returned by the same fetch.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.AiCatalogSyncResult

/**
 * Fetches the HPRT class mappings from the backend and replaces the store's mappings with them.
 */
class BackendHprtAiCatalogSyncAdapter(
    private val gateway: FulfillmentGateway,
    private val store: HprtAiCatalogStore,
    private val clock: () -> Long = System::currentTimeMillis,
) : AiCatalogSyncAdapter {
    /**
     * An invalid mapping list throws from the store and leaves the previous mappings in place.
     */
    override fun refresh(): AiCatalogSyncResult {
        val fetched = gateway.fetchAiCatalog(VENDOR, HprtAiResultMapper.MODEL_VERSION)
        store.replace(fetched.mappings)
        // syncedAtEpochMs is read only after the store has accepted the mappings; the clock is
        // injectable, so callers can supply fixed times.
        return AiCatalogSyncResult(
            mappingCount = fetched.mappings.size,
            syncedAtEpochMs = clock(),
            source = "BACKEND",
            message = "已从后端同步 ${fetched.mappings.size} 个 AI 类别映射",
            aiActivationCode = fetched.activationCode,
        )
    }

    private companion object {
        const val VENDOR = "HPRT"
    }
}
