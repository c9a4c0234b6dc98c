/*
 * Wraps an AI learning adapter so that every learn request first refreshes the PLU catalog. A
 * snapshot of the store, taken before that refresh, decides whether a failed refresh can be
 * tolerated.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.AiLearningResult

/**
 * 学习 AI 分类前先同步本机 PLU；同步失败时，只有该 SKU 在本机目录中恰好有一条记录才继续学习。
 */
class RefreshingHprtAiLearningAdapter(
    private val delegate: AiLearningAdapter,
    private val syncAdapter: AiCatalogSyncAdapter,
    private val store: HprtAiCatalogStore,
) : AiLearningAdapter {
    override fun learnSku(skuId: String): AiLearningResult {
        val normalizedSkuId = skuId.trim()
        require(normalizedSkuId.isNotEmpty()) { "学习商品 SKU 不能为空" }
        // Counted before the refresh so the decision uses the catalog as it stood. For example, a
        // count of 2 plus a failed refresh throws, while a count of 1 continues.
        val indexedCount = store.snapshot().values.count { it.skuId == normalizedSkuId }
        // runCatching catches any Throwable, so every refresh failure goes through the count
        // check; after a successful refresh the count is ignored.
        val refresh = runCatching { syncAdapter.refresh() }
        refresh.onFailure { error ->
            if (indexedCount != 1) throw IllegalStateException("学习前同步汉印 PLU 失败：" + error.message.orEmpty(), error)
        }
        return delegate.learnSku(normalizedSkuId)
    }
}
