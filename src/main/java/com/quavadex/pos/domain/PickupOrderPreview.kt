/*
 * Holds a looked-up pickup order and derives its display strings for state, customer, store and
 * payable amount, using fixed placeholder text when those fields are null or blank.
 */
package com.quavadex.pos.domain

data class PickupOrderPreview(
    val orderId: String,
    val orderNo: String,
    val pickupState: String,
    val pickupCode: String?,
    val pickupStoreName: String?,
    val pickupStoreAddr: String?,
    val pickupReadyText: String?,
    val nickname: String?,
    val mobileMasked: String?,
    val payStatusText: String,
    val goodsAmountCent: Long?,
    val payableAmountCent: Long?,
    val itemCount: Int,
    val items: List<PickupOrderItem>,
    val remark: String?,
    val createdAtText: String?
) {
    /**
     * Only READY can be verified; COMPLETED, UNAVAILABLE or any other value cannot.
     */
    val canVerify: Boolean
        get() = pickupState == PickupState.READY

    val stateText: String
        get() = when (pickupState) {
            PickupState.READY -> "可核销"
            PickupState.COMPLETED -> "已核销"
            else -> "不可核销"
        }

    /**
     * Joins the non-blank nickname and masked mobile with a middle dot, or shows a placeholder
     * when both are missing.
     */
    val customerText: String
        get() = listOfNotNull(
            nickname?.takeIf { it.isNotBlank() },
            mobileMasked?.takeIf { it.isNotBlank() }
        ).joinToString(" · ").ifBlank { "客户信息以后台为准" }

    val storeText: String
        get() = listOfNotNull(
            pickupStoreName?.takeIf { it.isNotBlank() },
            pickupStoreAddr?.takeIf { it.isNotBlank() }
        ).joinToString(" · ").ifBlank { "自提门店以后台为准" }

    val payableText: String
        get() = payableAmountCent?.let { "¥" + formatCentText(it) } ?: "以后台结算为准"
}
