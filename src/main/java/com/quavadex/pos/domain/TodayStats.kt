package com.quavadex.pos.domain

/** 今日小结 (纯领域模型). */
data class TodayStats(
    val orderCount: Long = 0,
    val salesCent: Long = 0,
    val memberCent: Long = 0,
    val refundCent: Long = 0,
)
