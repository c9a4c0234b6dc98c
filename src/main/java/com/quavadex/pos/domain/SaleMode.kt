package com.quavadex.pos.domain

/** 商品销售模式. */
enum class SaleMode { PIECE, WEIGHT }
