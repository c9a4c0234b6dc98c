/*
 * Holds classId and matchPercent exactly as given, with no range checks.
 */
package com.quavadex.pos.device

data class HprtAiRawResult(
    val classId: Int,
    val matchPercent: Int
)
