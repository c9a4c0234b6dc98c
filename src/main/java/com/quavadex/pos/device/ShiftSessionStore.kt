/*
 * Keeps per-shift counts of pickup verifications and online orders in private SharedPreferences. A
 * start time of 0 means no shift is open, so each counting or summary call first runs
 * ensureStarted, which opens one by resetting. Online orders are deduplicated through a stored set
 * of order numbers, and reset clears that set along with the counts.
 */
package com.quavadex.pos.device

import android.content.Context

/**
 * 当班累计计数：取货核销次数与线上订单处理数。
 */
class ShiftSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("pos-shift-session", Context.MODE_PRIVATE)

    /**
     * A stored start of 0, including the default for a missing key, opens a new shift with zeroed
     * counters; later calls do nothing until reset.
     */
    fun ensureStarted(nowEpochMs: Long = System.currentTimeMillis()) {
        if (prefs.getLong(KEY_STARTED_AT, 0L) == 0L) reset(nowEpochMs)
    }

    fun recordPickupVerify(nowEpochMs: Long = System.currentTimeMillis()) {
        ensureStarted(nowEpochMs)
        // Reads and then increments the count; apply updates the in-memory value at once, so the
        // next read already sees the new count.
        prefs.edit().putInt(KEY_PICKUP_COUNT, prefs.getInt(KEY_PICKUP_COUNT, 0) + 1).apply()
    }

    /**
     * 同一单号只计一次，用 orderNo 去重。
     * @return 首次出现并已计数时为 true
     */
    fun markOnlineOrderProcessedIfFirst(orderNo: String, nowEpochMs: Long = System.currentTimeMillis()): Boolean {
        // A blank order number is never counted and does not open a shift.
        if (orderNo.isBlank()) return false
        ensureStarted(nowEpochMs)
        val seen = prefs.getStringSet(KEY_ONLINE_ORDER_SEEN, emptySet()).orEmpty()
        if (seen.contains(orderNo)) return false
        // seen + orderNo builds a new set instead of changing the one SharedPreferences returned,
        // which must not be modified. For example, the first A1 returns true and moves the count
        // from 0 to 1; a second A1 returns false.
        prefs.edit()
            .putStringSet(KEY_ONLINE_ORDER_SEEN, seen + orderNo)
            .putInt(KEY_ONLINE_ORDER_COUNT, prefs.getInt(KEY_ONLINE_ORDER_COUNT, 0) + 1)
            .apply()
        return true
    }

    /**
     * ensureStarted has already stored a start time, so the nowEpochMs default for startedAt only
     * applies if that key is missing; the end time is always the time of the call.
     */
    fun summary(nowEpochMs: Long = System.currentTimeMillis()): ShiftSummary {
        ensureStarted(nowEpochMs)
        return ShiftSummary(
            pickupVerifiedCount = prefs.getInt(KEY_PICKUP_COUNT, 0),
            onlineOrderProcessedCount = prefs.getInt(KEY_ONLINE_ORDER_COUNT, 0),
            startedAtEpochMs = prefs.getLong(KEY_STARTED_AT, nowEpochMs),
            endedAtEpochMs = nowEpochMs,
        )
    }

    /**
     * The seen set is cleared as well, so an order counted in the last shift counts again after a
     * reset.
     */
    fun reset(nowEpochMs: Long = System.currentTimeMillis()) {
        prefs.edit()
            .putLong(KEY_STARTED_AT, nowEpochMs)
            .putInt(KEY_PICKUP_COUNT, 0)
            .putInt(KEY_ONLINE_ORDER_COUNT, 0)
            .putStringSet(KEY_ONLINE_ORDER_SEEN, emptySet())
            .apply()
    }

    companion object {
        private const val KEY_STARTED_AT = "startedAt"
        private const val KEY_PICKUP_COUNT = "pickupVerifiedCount"
        private const val KEY_ONLINE_ORDER_COUNT = "onlineOrderProcessedCount"
        private const val KEY_ONLINE_ORDER_SEEN = "onlineOrderSeenNos"
    }
}
