/*
 * Holds one courier tracking snapshot: order status, rider contact, fees in yuan, distance, last
 * position with its time, an optional static map URL and trace steps.
 */
package com.quavadex.pos.domain

/**
 * Every field has a default, so a bare instance reads as unavailable with no trace.
 */
data class CourierDetailInfo(
    val available: Boolean = false,
    val message: String? = null,
    val orderNo: String = "",
    val expressStatus: String = "",
    val expressStatusText: String = "",
    val riderName: String = "",
    val riderMobile: String = "",
    val actualFeeYuan: Double? = null,
    val deliveryFeeYuan: Double? = null,
    val deliveryDistanceKm: Double? = null,
    val workerLocation: String = "",
    val lng: Double = 0.0,
    val lat: Double = 0.0,
    val locTime: Long = 0,
    val staticMapUrl: String? = null,
    val trace: List<CourierTraceItem> = emptyList()
)
