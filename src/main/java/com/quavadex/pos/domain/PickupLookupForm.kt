package com.quavadex.pos.domain

import org.json.JSONException
import org.json.JSONObject

object PickupLookupForm {
    private const val QR_PREFIX = "ZXS:F:1:"
    private const val PICKUP_CODE_LENGTH = 6

    /**
     * Builds the lookup request body: a 6-digit pickup code, a numeric order id (8+ digits),
     * or otherwise an order number.
     */
    @Throws(JSONException::class)
    fun parse(raw: String): String {
        val normalized = normalize(raw)
        require(normalized.isNotBlank()) { "请输入或扫描取货码" }
        // Exactly six digits becomes a pickup code. Eight or more digits that fit a Long become a
        // numeric orderId. Anything else, including seven digits, is sent as orderNo.
        return if (normalized.length == PICKUP_CODE_LENGTH && normalized.all(Char::isDigit)) {
            JSONObject().put("code", normalized).toString()
        } else if (normalized.length >= 8 && normalized.all(Char::isDigit) && normalized.toLongOrNull() != null) {
            JSONObject().put("orderId", normalized.toLong()).toString()
        } else {
            JSONObject().put("orderNo", normalized).toString()
        }
    }

    /** Trims the input and strips any repeated QR prefixes. */
    fun normalize(raw: String): String {
        var value = raw.trim()
        // This loop strips stacked prefixes, ignoring case. For example, "ZXS:F:1:zxs:f:1:123456"
        // becomes "123456".
        while (value.startsWith(QR_PREFIX, ignoreCase = true)) {
            value = value.substring(QR_PREFIX.length)
        }
        // Trims again so spaces left after a stripped prefix don't break the digit checks.
        return value.trim()
    }
}
