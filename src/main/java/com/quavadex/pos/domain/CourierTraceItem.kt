/*
 * One trace step: a timestamp, a status code, its text and a description.
 */
package com.quavadex.pos.domain

data class CourierTraceItem(
    val time: Long = 0,
    val status: String = "",
    val statusText: String = "",
    val desc: String = ""
)
