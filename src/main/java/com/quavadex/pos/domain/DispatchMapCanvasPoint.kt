/*
 * One order's marker on the dispatch map; only orderId and orderNo must be given.
 */
package com.quavadex.pos.domain

data class DispatchMapCanvasPoint(
    val orderId: String,
    val orderNo: String,
    val label: String = "",
    val x: Double = 0.0,
    val y: Double = 0.0,
    val lng: Double = 0.0,
    val lat: Double = 0.0,
    val selected: Boolean = false,
    val seq: Int = 0
)
