/*
 * Holds one dispatch map's image URL, its order points, two counts, the store's canvas and
 * longitude/latitude position, and farIds; every field has a default.
 */
package com.quavadex.pos.domain

data class DispatchMapCanvas(
    val mapUrl: String = "",
    val points: List<DispatchMapCanvasPoint> = emptyList(),
    val candidateCount: Int = 0,
    val noCoordsCount: Int = 0,
    val storeX: Double = -1.0,
    val storeY: Double = -1.0,
    val storeLng: Double = 0.0,
    val storeLat: Double = 0.0,
    val farIds: List<String> = emptyList()
)
