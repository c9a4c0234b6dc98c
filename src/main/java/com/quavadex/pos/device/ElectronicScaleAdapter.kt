/*
 * Contract for a scale: read a weight, tare returning a Long, and optional port probing.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.WeightReading

interface ElectronicScaleAdapter {
    fun readWeight(): WeightReading
    fun tare(): Long

    /** 默认不支持秤口探测，返回 null。 */
    fun probeScalePort(): ScalePortProbeReport? = null
}
