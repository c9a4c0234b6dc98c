/*
 * Reports a catalog refresh without any network call: the count is the size of the local store
 * snapshot, timestamped with the injectable clock.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.AiCatalogSyncResult

class LocalHprtAiCatalogSyncAdapter(
    private val store: HprtAiCatalogStore,
    private val clock: () -> Long = System::currentTimeMillis,
) : AiCatalogSyncAdapter {
    override fun refresh(): AiCatalogSyncResult = AiCatalogSyncResult(
        store.snapshot().size,
        clock(),
        "LOCAL_BUILD_CONFIG",
        "当前未启用后端网关，使用本机构建映射",
    )
}
