package com.quavadex.pos.domain

/** 骑手实时位置. */
data class RiderLocationInfo(
    val available: Boolean = false,
    val expressStatus: String? = null,
    val expressStatusText: String? = null,
    val riderName: String? = null,
    val riderMobile: String? = null,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val locTime: Long = 0,
    val staticMapUrl: String? = null,
    val message: String? = null,
)
