/*
 * Filters a /dev listing down to likely serial ports and returns them as full /dev paths in prefix
 * order.
 */
package com.quavadex.pos.device

object HprtScalePortProber {
    private val PREFIXES = listOf(
        "ttyS", "ttyHS", "ttyHSL", "ttyMT", "ttyMSM", "ttyAMA", "ttyFIQ",
        "ttyWK", "ttyO", "ttySC", "ttyGS", "ttyMAX", "ttyUSB", "ttyACM",
    )

    fun candidatePorts(devEntries: List<String>): List<String> {
        // The sort is stable and ranks by the first listed prefix a name starts with, so ttyHSL0
        // ranks with ttyHS and ttySC0 with ttyS.
        return devEntries
            .filter { name -> PREFIXES.any(name::startsWith) }
            .filterNot { name -> name.removePrefix("tty").all(Char::isDigit) }
            .sortedBy { name -> PREFIXES.indexOfFirst(name::startsWith) }
            .map { "/dev/$it" }
    }
}
