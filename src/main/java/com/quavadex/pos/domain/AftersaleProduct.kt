package com.quavadex.pos.domain

// 售后中的单个商品信息
data class AftersaleProduct(
    val imageUrl: String,
    val line: String,
)
