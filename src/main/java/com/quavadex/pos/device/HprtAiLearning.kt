/*
 * Runs the study function on a validated PLU. A nonzero result throws, and otherwise the PLU is
 * returned.
 */
package com.quavadex.pos.device

object HprtAiLearning {
    fun appendSample(plu: Int, study: (Int) -> Int): Int {
        val requiredPlu = HprtPlu.requireValid(plu)
        if (study(requiredPlu) != 0) {
            error("汉印 AI 学习失败，请保持商品位于识别区域后重试")
        }
        return requiredPlu
    }
}
