/*
 * Extension readers over org.json used to parse backend replies. Each required reader wraps its
 * optional counterpart and turns null into a JSONException that names the field, so absent and
 * null values fail the same way. Delivery quotes are built with these readers: quoteId, carrier
 * and feeCent are required, and gateway defaults to an empty string.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.DeliveryQuote
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
 * Readers for backend JSON. The optional readers give null for a missing, null or blank value; the
 * required ones throw JSONException instead.
 */

internal fun JSONObject.optionalObject(name: String): JSONObject? = optJSONObject(name)

internal fun JSONObject.optionalArray(name: String): JSONArray? = optJSONArray(name)

/** The text is returned as sent, without trimming. */
internal fun JSONObject.optionalString(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

/** Numbers and numeric text are both accepted; other text throws JSONException. */
internal fun JSONObject.optionalLong(name: String): Long? =
    if (isNull(name) || optString(name).isBlank()) null else getLong(name)

/**
 * optJSONObject also returns null for a value that is not an object, so such a value is reported
 * as missing.
 */
internal fun JSONObject.requiredObject(name: String): JSONObject =
    optionalObject(name) ?: throw missing(name)

internal fun JSONObject.requiredArray(name: String): JSONArray =
    optionalArray(name) ?: throw missing(name)

internal fun JSONObject.requiredString(name: String): String =
    optionalString(name) ?: throw missing(name)

/**
 * A blank string counts as missing, while "12" reads as 12.
 */
internal fun JSONObject.requiredLong(name: String): Long =
    optionalLong(name) ?: throw missing(name)

/** Keeps one entry per index, so lists read side by side stay aligned; a null entry gives "". */
internal fun JSONArray.toStringList(): List<String> =
    (0 until length()).map { index -> if (isNull(index)) "" else optString(index) }

/**
 * A single entry that is not an object makes getJSONObject throw, which fails the whole list.
 */
internal fun JSONArray.toDeliveryQuotes(): List<DeliveryQuote> =
    (0 until length()).map { index -> getJSONObject(index).toDeliveryQuote() }

internal fun JSONObject.toDeliveryQuote(): DeliveryQuote = DeliveryQuote(
    quoteId = requiredString("quoteId"),
    gateway = optionalString("gateway").orEmpty(),
    carrier = requiredString("carrier"),
    feeCent = requiredLong("feeCent"),
)

private fun missing(name: String) = JSONException("Backend response is missing $name")
