package com.quavadex.pos.domain

/**
 * 跑腿钱包，金额单位为分（cent）。
 */
data class ErrandWallet(
    val ready: Boolean,
    val balanceCent: Long?,
    val arrearsCent: Long
)
