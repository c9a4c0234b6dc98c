package com.quavadex.pos.device

import NorneZo.ScalesOS.ScalesSDK
import NorneZo.ScalesOS.WeightInfo
import android.content.Context
import com.quavadex.pos.domain.DeviceCheckResult
import com.quavadex.pos.domain.DeviceCheckStatus
import com.quavadex.pos.domain.WeightReading
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class HprtScaleAdapter(
    context: Context,
    @Volatile private var serialPort: String,
    private val clock: () -> Long = System::currentTimeMillis
) : ElectronicScaleAdapter, AutoCloseable {
    private val lock = Any()
    private val latest = AtomicReference<StampedWeight?>()
    /**
     * The callback runs outside the lock and stamps each frame with its arrival time, so readers
     * can judge staleness.
     */
    private val sdk: ScalesSDK = ScalesSDK.getInstance(context.applicationContext) { info ->
        latest.set(StampedWeight(info, clock()))
    }
    @Volatile private var opened = false
    /** Last time we scanned /dev while (re)validating the configured port. */
    @Volatile private var lastProbeAtMs = 0L

    override fun readWeight(): WeightReading = synchronized(lock) {
        // Up to three attempts; before each retry, wait briefly and reconnect the serial channel.
        var attempt = 0
        var lastError: Exception? = null
        // Only the last failure is thrown, or the interrupt of a retry wait. Earlier errors are
        // dropped.
        while (attempt < 3) {
            if (attempt > 0) {
                // A failed reconnect is swallowed here. The next ensureOpen retries the open and
                // reports the error.
                runCatching { Thread.sleep(RETRY_GAP_MS) }.onFailure { Thread.currentThread().interrupt(); throw it }
                // Drop the cached "opened" flag & re-open the serial channel via the SDK.
                runCatching { reconnectLocked() }
            }
            try {
                ensureOpen()
                sdk.GetResult()
                val nowMs = clock()
                // A direct SDK frame is stamped with nowMs, so it can never be stale. Only the
                // fallback from latest can fail the freshness check. Example: atMs 10_000 and now
                // 13_500 gives 3.5 s, which exceeds 3 s, and the message says "3" because of
                // integer division.
                val stampedWeight = sdk.getWeihtInfo()?.let { StampedWeight(it, nowMs) }
                    ?: latest.get()
                    ?: throw IllegalStateException("汉印秤尚未返回重量数据")
                // Freshness guard: distinguishes a weight frame genuinely posted now vs. the last frame
                // still sitting around i.e. the scale stopped streaming.
                if (stampedWeight.atMs != nowMs && nowMs - stampedWeight.atMs > SCALE_STALE_MS) {
                    throw IllegalStateException(
                        "秤数据已停止更新 ${(nowMs - stampedWeight.atMs) / 1_000} 秒，疑似秤具连接异常，请检查秤后重试"
                    )
                }
                val snapshot = stampedWeight.info.toSnapshot()
                return@synchronized WeightReading(
                    snapshot.grossWeightGram,
                    snapshot.tareWeightGram,
                    snapshot.stable,
                    stampedWeight.atMs
                )
            } catch (error: Exception) {
                lastError = error
                attempt++
            }
        }
        throw lastError ?: IllegalStateException("汉印秤读取失败")
    }

    private fun reconnectLocked() {
        // opened is reset even if Close throws, so ensureOpen really reopens the port.
        runCatching { sdk.Close() }
        opened = false
        // If the configured port can't be reopened, re-probe the candidate ports at most once
        // per PROBE_MIN_GAP_MS.
        try {
            ensureOpen()
        } catch (error: Exception) {
            val nowMs = clock()
            // Because lastProbeAtMs starts at 0, the first failure under a wall clock probes
            // immediately.
            val cooldownElapsed = nowMs - lastProbeAtMs >= PROBE_MIN_GAP_MS
            // Inside the cooldown the original open error is rethrown.
            if (!cooldownElapsed) throw error
            lastProbeAtMs = nowMs
            // A probe miss returns normally with opened still false, so the caller's ensureOpen
            // reports the failure.
            if (probeCandidatesLocked() != null) ensureOpen()
        }
    }

    override fun tare(): Long = synchronized(lock) {
        ensureOpen()
        HprtScaleErrors.requireSuccess("去皮", sdk.Tare())
        // Falls back to the last callback frame, with no freshness check.
        val info = sdk.getWeihtInfo() ?: latest.get()?.info
            ?: throw IllegalStateException("去皮成功，但汉印秤尚未返回皮重")
        HprtWeightParser.toGram(info.tareWeight, info.unit)
    }

    fun zero() {
        synchronized(lock) {
            ensureOpen()
            HprtScaleErrors.requireSuccess("归零", sdk.Zero())
        }
    }

    fun diagnose(): DeviceCheckResult = runCatching {
        val reading = readWeight()
        // An unstable reading is a WARNING rather than a FAIL. Only exceptions produce FAIL.
        DeviceCheckResult(
            "称重串口",
            if (reading.stable) DeviceCheckStatus.PASS else DeviceCheckStatus.WARNING,
            "已读取毛重 ${reading.grossWeightGram}g、皮重 ${reading.tareWeightGram}g，${if (reading.stable) "重量稳定" else "重量尚未稳定"}"
        )
    }.getOrElse { error ->
        DeviceCheckResult(
            "称重串口",
            DeviceCheckStatus.FAIL,
            (error.message ?: "称重读取失败") +
                "——当前串口 $serialPort，可在左侧实机联调工具运行「串口自动探测」"
        )
    }

    override fun probeScalePort(): ScalePortProbeReport = probePorts()

    /**
     * Closes the current port if open, then probes the candidate ports derived from `devEntries`
     * and reports the hit port (if any) together with every attempt.
     */
    fun probePorts(
        devEntries: List<String> = File("/dev").list()?.toList() ?: emptyList(),
        waitMillisPerPort: Long = 1_200L
    ): ScalePortProbeReport = synchronized(lock) {
        val attempts = mutableListOf<ScalePortAttempt>()
        // Closing first frees the port for the probe. opened stays false, so the next read reopens
        // serialPort, which may now be the hit.
        if (opened) {
            runCatching { sdk.Close() }
            opened = false
        }
        val hit = probeCandidatesLocked(devEntries, waitMillisPerPort, attempts)
        ScalePortProbeReport(hit, attempts)
    }

    /**
     * `devEntries` defaults to a real `/dev` scan on the device.
     * Returns the hit path (also persisted as the active [serialPort]) or null if nothing gave
     * weight data — [serialPort] is NOT touched on a total miss so a single failed scan can't
     * destroy a known-working path.
     */
    private fun probeCandidatesLocked(
        devEntries: List<String> = File("/dev").list()?.toList() ?: emptyList(),
        waitMillisPerPort: Long = 1_200L,
        attempts: MutableList<ScalePortAttempt> = mutableListOf()
    ): String? {
        var hit: String? = null
        val candidates = HprtScalePortProber.candidatePorts(devEntries)
        for (candidate in candidates) {
            // This local shadows the field, so the field stays false throughout the probe.
            val opened = runCatching { sdk.Open(File(candidate)) }.getOrDefault(false)
            if (!opened) {
                attempts += ScalePortAttempt(candidate, "无法打开（无权限或节点不存在）")
                continue
            }
            // Clear the last frame, enable continuous reading, then wait for a fresh weight callback
            // on this port. Best-effort: a throw from setScaleAlwaysRead is ignored.
            latest.set(null)
            runCatching { sdk.setScaleAlwaysRead() }
            // latest was cleared, so any frame arriving after the reset counts as a hit for this
            // port.
            val sawWeight = awaitWeightCallback(waitMillisPerPort)
            // The port is closed even on a hit. ensureOpen opens it again later.
            runCatching { sdk.Close() }
            if (sawWeight) {
                hit = candidate
                attempts += ScalePortAttempt(candidate, "已收到重量数据，命中")
                break
            }
            attempts += ScalePortAttempt(candidate, "可打开，但 $waitMillisPerPort ms 内无重量数据")
        }
        hit?.let { serialPort = it }
        return hit
    }

    private fun awaitWeightCallback(waitMillis: Long): Boolean {
        val deadline = clock() + waitMillis
        // Polls every 60 ms, about 20 checks for 1_200 ms. The final check catches a frame that
        // lands during the last sleep.
        while (clock() < deadline) {
            if (latest.get() != null) return true
            Thread.sleep(60)
        }
        return latest.get() != null
    }

    private fun ensureOpen() {
        // The cached flag is trusted and never re-verified against the device.
        if (opened) return
        // Only opens the configured path; probing other ports is left to explicit callers.
        val file = File(serialPort)
        // Relative paths are rejected before the SDK ever sees them.
        check(file.isAbsolute) { "汉印秤串口必须是绝对路径：$serialPort" }
        check(sdk.Open(file)) { "无法打开汉印秤串口：$serialPort" }
        // Unlike during probing, a throw here propagates and leaves opened false.
        sdk.setScaleAlwaysRead()
        opened = true
    }

    private fun WeightInfo.toSnapshot(): HprtWeightSnapshot =
        HprtWeightParser.parse(grossWeight, tareWeight, netWeight, unit, status)

    override fun close() {
        synchronized(lock) {
            if (opened) {
                sdk.Close()
                opened = false
            }
        }
    }

    private class StampedWeight(val info: WeightInfo, val atMs: Long)

    private companion object {
        /** If we don't see a fresh weight frame within this window, treat the reading as suspect. */
        const val SCALE_STALE_MS = 3_000L
        /** Milliseconds between silent reconnect retries in readWeight. */
        const val RETRY_GAP_MS = 250L
        /** Minimum gap between candidate re-probes from the readWeight retry path. */
        const val PROBE_MIN_GAP_MS = 15_000L
    }
}
