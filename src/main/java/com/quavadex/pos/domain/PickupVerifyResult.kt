/*
 * Carries the result of verifying a pickup order together with the order preview, verifier, store
 * profit and lottery outcome.
 */
package com.quavadex.pos.domain

data class PickupVerifyResult(
    val preview: PickupOrderPreview,
    val verifiedAtText: String?,
    val verifiedBy: String?,
    val storeProfitCent: Long?,
    val storeProfitText: String?,
    val alreadyCompleted: Boolean,
    val lotteryWon: Boolean,
    val lotteryTitle: String?
) {
    /**
     * A non-blank storeProfitText wins. Otherwise a non-null storeProfitCent goes through
     * formatCentText into a fixed template. Blank text with null cents gives null.
     */
    val storeProfitLine: String?
        get() = storeProfitText?.takeIf { it.isNotBlank() }
            ?: storeProfitCent?.let { "门店档 ¥${formatCentText(it)} 已入店钱包" }
}
