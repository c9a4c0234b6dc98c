/*
 * Callback that receives device check results and may throw JSONException.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.DeviceCheckResult
import org.json.JSONException

fun interface DeviceRuntimeReporter {
    @Throws(JSONException::class)
    fun report(checks: List<DeviceCheckResult>)
}
