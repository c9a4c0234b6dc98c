/*
 * Carries a success flag, the confirmed order count and the receipt time as text.
 */
package com.quavadex.pos.domain

data class ArrivalConfirmResult(val ok: Boolean, val orderCount: Int, val receivedAt: String)
