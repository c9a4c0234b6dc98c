/*
 * Runs initialization and activation before loading the catalog, and fails if the loaded catalog
 * is empty.
 */
package com.quavadex.pos.device

object HprtAiRecognitionPreflight {
    fun loadCatalog(
        initializeAndActivate: () -> Unit,
        loadCatalog: () -> Map<Int, HprtAiCatalogEntry>,
    ): Map<Int, HprtAiCatalogEntry> {
        initializeAndActivate()
        return loadCatalog().also { catalog ->
            check(catalog.isNotEmpty()) { "汉印 AI 类别尚未配置商品映射，禁止自动确认商品" }
        }
    }
}
