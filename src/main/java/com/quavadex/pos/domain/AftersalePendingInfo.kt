package com.quavadex.pos.domain

// 未完成的售后信息
data class AftersalePendingInfo(
    val id: Long,
    val status: String,
    val type: String,
    val typeText: String,
    val reason: String?,
    val amountCent: Long,
)
