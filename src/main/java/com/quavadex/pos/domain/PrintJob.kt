package com.quavadex.pos.domain

/** 打印任务（排队/实时结果） */
data class PrintJob(
    val id: String,
    val type: PrintType,
    val orderId: String,
    val orderItemId: String? = null,
    val status: PrintStatus,
    val message: String,
    val qrPayload: String? = null,
    val productName: String? = null,
    val skuName: String? = null,
    val netWeightGram: Long? = null,
    val specWeightGram: Long? = null,
    val unitPriceCent: Long? = null,
    /** 标签：购买件数 */
    val quantity: Int? = null,
    val actualAmountCent: Long? = null,
    val amountEstimated: Boolean = false,
    /** 毫秒时间戳 */
    val weighedAtEpochMs: Long? = null,
)
