/*
 * Wraps the HPRTSmart SDK for product recognition, per-SKU sample learning, activation and
 * diagnostics, and runs every SDK call under one lock shared by all instances. Every public
 * operation except close first initializes the SDK lazily, at most once per process. Recognition
 * and learning also require the device to be activated. Recognition checks camera permission, runs
 * the preflight and catalog load, then identification, turns a nonzero result code into an error,
 * and maps the raw results through the catalog and the confidence threshold.
 */
package com.quavadex.pos.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.EVBELOR.Smart.AIResults
import com.EVBELOR.Smart.HPRTSmart
import com.quavadex.pos.domain.AiCandidate
import com.quavadex.pos.domain.AiLearningResult
import com.quavadex.pos.domain.DeviceCheckResult
import com.quavadex.pos.domain.DeviceCheckStatus
import java.io.IOException

class HprtAiRecognitionAdapter(
    private val context: Context,
    private val catalogStore: HprtAiCatalogStore,
    private val minimumConfidencePercent: Int,
) : AiRecognitionAdapter, AiLearningAdapter, AiActivationAdapter, AutoCloseable {
    init {
        // The threshold is checked at construction so a bad value fails before any SDK call; the
        // mapper checks it again on each call.
        require(minimumConfidencePercent in 0..100) { "AI minimum confidence must be 0..100" }
    }

    override fun recognize(): List<AiCandidate> = synchronized(AI_LOCK) {
        check(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            "请先授予相机权限，再使用汉印 AI 识别"
        }
        val catalog = HprtAiRecognitionPreflight.loadCatalog(
            initializeAndActivate = ::ensureReady,
            loadCatalog = catalogStore::snapshot,
        )
        val rawResults = mutableListOf<AIResults>()
        // The collected results are read only after requireSuccess has accepted the result code.
        val resultCode = HPRTSmart.HPRT_Smart_Identify(null, 0, rawResults)
        HprtAiRecognitionErrors.requireSuccess(resultCode)
        HprtAiResultMapper.map(
            rawResults = rawResults.map { HprtAiRawResult(it.ID, it.MatchPer) },
            catalog = catalog,
            minimumConfidencePercent = minimumConfidencePercent,
        ).also { candidates ->
            check(candidates.isNotEmpty()) { "AI 未返回达到阈值且已映射的商品候选，请人工处理" }
        }
    }

    override fun learnSku(skuId: String): AiLearningResult = synchronized(AI_LOCK) {
        val normalizedSkuId = skuId.trim()
        require(normalizedSkuId.isNotEmpty()) { "学习商品 SKU 不能为空" }
        // Exactly one catalog key must map to the trimmed SKU. Zero matches or several matches
        // (for example, two keys both mapping to "A1") fail before the SDK is touched.
        val matches = catalogStore.snapshot().filterValues { it.skuId == normalizedSkuId }
        check(matches.size == 1) {
            if (matches.isEmpty()) "当前 SKU 未配置汉印 PLU，无法学习" else "当前 SKU 配置了多个汉印 PLU，无法确定学习目标"
        }
        val match = matches.entries.single()
        // Activation is checked only after the catalog lookup succeeds, so an unmapped SKU fails
        // without initializing the SDK.
        ensureReady()
        val plu = HprtAiLearning.appendSample(
            match.key,
            HPRTSmart::HPRT_Smart_Study,
        )
        AiLearningResult(
            plu,
            normalizedSkuId,
            match.value.displayName,
            true,
        )
    }

    /**
     * This path only initializes the SDK and does not require activation, so it can report a
     * device that is not yet activated.
     */
    override fun state(): AiActivationState = synchronized(AI_LOCK) {
        ensureSdkInitialized()
        HprtAiActivation.state(HPRTSmart::HPRT_Smart_GetIdentifyState)
    }

    @Throws(IOException::class)
    override fun activate(activationCode: String): AiActivationState = synchronized(AI_LOCK) {
        ensureSdkInitialized()
        HprtAiActivation.activate(
            activationCode = activationCode,
            getState = HPRTSmart::HPRT_Smart_GetIdentifyState,
            register = HPRTSmart::HPRT_Smart_RegIdentify,
        )
    }

    private fun ensureReady() {
        ensureSdkInitialized()
        HprtAiActivation.requireActivated(
            getState = HPRTSmart::HPRT_Smart_GetIdentifyState,
        )
    }

    private fun ensureSdkInitialized() {
        // The flag is set only after Init returns 0, so a failed initialization is tried again on
        // the next call. Callers reach this method only while holding AI_LOCK.
        if (aiSdkInitialized) return
        HPRTSmart.getInstance(context.applicationContext)
        val result = HPRTSmart.HPRT_Smart_Init(3)
        check(result == 0) { "汉印 AI 初始化失败，错误码：$result" }
        aiSdkInitialized = true
    }

    fun diagnose(): DeviceCheckResult = synchronized(AI_LOCK) {
        // State 1 maps to PASS, 0 to WARNING, and any other code to FAIL. An exception from
        // initialization also becomes FAIL, carrying its message.
        runCatching {
            ensureSdkInitialized()
            when (val state = HPRTSmart.HPRT_Smart_GetIdentifyState()) {
                1 -> DeviceCheckResult("AI 激活", DeviceCheckStatus.PASS, "AI SDK 已初始化并处于激活状态")
                0 -> DeviceCheckResult("AI 激活", DeviceCheckStatus.WARNING, "设备尚未激活，请在 AI 激活页面手动输入一次性激活码")
                else -> DeviceCheckResult("AI 激活", DeviceCheckStatus.FAIL, "未知激活状态码 $state")
            }
        }.getOrElse {
            DeviceCheckResult("AI 激活", DeviceCheckStatus.FAIL, it.message ?: "AI 初始化失败")
        }
    }

    /**
     * Nothing is released here, so the SDK stays initialized for later instances.
     */
    override fun close() = Unit

    companion object {
        private val AI_LOCK = Any()

        /**
         * The flag lives in the companion object, so initialization is shared across all adapter
         * instances.
         */
        @Volatile
        private var aiSdkInitialized = false
    }
}
