/*
 * Holds a delivery cancellation's result text, order code and deducted fee in yuan.
 */
package com.quavadex.pos.domain

data class CancelDeliveryResult(
    val result: String,
    val orderCode: String,
    /** 扣减运费 */
    val deductFeeYuan: Double,
)
