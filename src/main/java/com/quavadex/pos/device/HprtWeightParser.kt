/*
 * Converts the scale's gross, tare and net weight strings into whole grams. It rejects readings
 * that are negative, have sub-gram parts, or do not add up.
 */
package com.quavadex.pos.device

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

object HprtWeightParser {
    fun parse(
        grossWeight: String,
        tareWeight: String,
        netWeight: String,
        unit: String,
        status: String,
    ): HprtWeightSnapshot {
        val grossGram = toGram(grossWeight, unit)
        val tareGram = toGram(tareWeight, unit)
        val netGram = toGram(netWeight, unit)
        require(grossGram >= 0L && tareGram >= 0L && netGram >= 0L) { "HPRT weight must not be negative" }
        // Net must equal gross minus tare exactly after conversion; for example 1.250 kg gross,
        // 0.050 kg tare and 1.200 kg net passes.
        require(grossGram - tareGram == netGram) {
            "HPRT gross/tare/net mismatch: gross=$grossGram, tare=$tareGram, net=$netGram"
        }
        // Any status other than Stable, ignoring case, gives stable=false.
        return HprtWeightSnapshot(grossGram, tareGram, netGram, status.equals("Stable", ignoreCase = true))
    }

    fun toGram(rawValue: String, rawUnit: String): Long {
        val value = rawValue.trim()
        require(value.matches(Regex("[+-]?\\d+(?:\\.\\d+)?"))) { "Invalid HPRT weight: $rawValue" }
        val factor = when (rawUnit.trim().lowercase(Locale.ROOT)) {
            "g", "gram", "grams", "克" -> BigDecimal.ONE
            "kg", "kilogram", "kilograms", "千克", "公斤" -> BigDecimal(1_000)
            else -> throw IllegalArgumentException("Unsupported HPRT weight unit: $rawUnit")
        }
        // UNNECESSARY throws ArithmeticException if sub-gram digits remain, as with 1.2345 kg,
        // while trailing zeros such as 1.2000 kg become 1200.
        return BigDecimal(value)
            .multiply(factor)
            .setScale(0, RoundingMode.UNNECESSARY)
            .longValueExact()
    }
}
