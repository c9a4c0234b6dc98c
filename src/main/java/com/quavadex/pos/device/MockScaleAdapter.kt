/*
 * Simulates a scale that reports a fixed, stable reading of 715 g gross with 15 g tare, and tare()
 * returns the same 15.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.WeightReading

internal class MockScaleAdapter : ElectronicScaleAdapter {
    override fun readWeight(): WeightReading {
        return WeightReading(
            grossWeightGram = 715,
            tareWeightGram = 15,
            stable = true,
            readAtEpochMs = 1_753_000_000_000L,
        )
    }

    override fun tare(): Long {
        return 15L
    }
}
