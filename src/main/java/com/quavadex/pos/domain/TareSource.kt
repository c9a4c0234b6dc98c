package com.quavadex.pos.domain

/** 皮重来源. */
enum class TareSource { SCALE, PRESET_SKU, PRESET_PACKAGE, PRESET_BASKET, MANUAL }
