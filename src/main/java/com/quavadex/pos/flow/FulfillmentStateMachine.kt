/*
 * Runs the fulfillment flow for one order at a time on a point-of-sale device. An order is loaded
 * by fulfillment code, and its items are then handled strictly one after another: piece items by
 * barcode scans or manual confirmation, weight items by choosing an AI candidate, reading the
 * scale and confirming. Progress is kept in sets and maps keyed by order item id, all guarded by
 * stateLock and cleared when a new order is selected. Blocking device and network calls run
 * outside the lock, so methods that span them capture the order id first and check it again
 * afterwards. Once every item is done, weigh results are submitted to get a backend settlement,
 * which label printing needs, and the receipt can be printed.
 */
package com.quavadex.pos.flow

import com.quavadex.pos.device.PosDeviceAdapters
import com.quavadex.pos.domain.AiCandidate
import com.quavadex.pos.domain.AiLearningResult
import com.quavadex.pos.domain.PosOrder
import com.quavadex.pos.domain.PosOrderItem
import com.quavadex.pos.domain.PrintJob
import com.quavadex.pos.domain.PrintStatus
import com.quavadex.pos.domain.PrintType
import com.quavadex.pos.domain.SaleMode
import com.quavadex.pos.domain.TareSource
import com.quavadex.pos.domain.WeighResult
import com.quavadex.pos.domain.WeighSettlement
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import org.json.JSONException

/**
 * One instance serves one warehouse: every order it accepts must carry the same warehouseId. The
 * adapters bundle supplies every scanner, scale, AI, printer and gateway call the flow makes.
 */
class FulfillmentStateMachine(
    private val adapters: PosDeviceAdapters,
    private val warehouseId: String
) {
    /**
     * Null until an order is selected; requireOrder throws IllegalStateException while it is null.
     */
    private var order: PosOrder? = null
    /**
     * Set only by reopenItemForReprocess, so that a reopened item becomes current ahead of earlier
     * incomplete items. It is cleared when that item completes again or is marked out of stock.
     */
    private var forcedCurrentItemId: String? = null
    /**
     * Completion markers for PIECE items, added once the count in verifiedPieceCounts reaches
     * expectedQuantity; isCompleted reads only this set.
     */
    private val verifiedPieceItems = mutableSetOf<String>()
    /**
     * Matched scans plus manual confirmations per item. For example, an expectedQuantity of 3
     * needs three successful calls.
     */
    private val verifiedPieceCounts = mutableMapOf<String, Int>()
    /**
     * weighSelectedItem gates on the presence of a key here, not on the value. Both writers store
     * a non-null candidate.
     */
    private val selectedCandidates = mutableMapOf<String, AiCandidate?>()
    /**
     * Holds only the latest result per item. Weighing again replaces it with a result that has a
     * new deviceEventId, and reopenItemForReprocess leaves it in place.
     */
    private val weighResults = mutableMapOf<String, WeighResult>()
    /**
     * Completion markers for WEIGHT items; isCompleted reads only this set.
     */
    private val confirmedWeightItems = mutableSetOf<String>()
    // 当前订单内已确认售罄的品项 ID
    private val outOfStockItemIds = mutableSetOf<String>()
    // 已成功提交到后台的称重结果，按 deviceEventId 记录（用于本地幂等）
    private val localSubmittedEvents = mutableMapOf<String, WeighResult>()
    /**
     * Every label and receipt job for the order, failed ones included. reprintFailedLabels
     * replaces entries here by job id.
     */
    private val jobs = mutableListOf<PrintJob>()
    // 并发保护：所有读写状态的操作都串行化到这一把锁上
    private val stateLock = Any()
    /**
     * Written only by submitWeighing, and only after the backend confirmed every event. printLabel
     * cannot proceed while it is null.
     */
    private var settlement: WeighSettlement? = null

    /**
     * 扫描在线订单履约码并加载订单。
     */
    @Throws(JSONException::class)
    fun scanOnlineOrder(): PosOrder = loadOnlineOrder(adapters.fulfillmentCodeScanner.scan().orEmpty())

    /**
     * 按履约码从后台读取订单，并切换为当前订单。
     */
    @Throws(JSONException::class)
    fun loadOnlineOrder(fulfillmentCode: String): PosOrder {
        // A null scan becomes blank through orEmpty and is rejected here, before any backend call.
        val normalizedCode = fulfillmentCode.trim()
        require(normalizedCode.isNotBlank()) { "请输入或扫描履约码" }
        // The fetch runs without the lock; only the state swap in selectOrder is synchronized.
        return selectOrder(adapters.gateway.fetchOnlineOrder(normalizedCode, warehouseId))
    }

    /**
     * Replaces any order in progress. An in-flight weigh or submit that captured the old id then
     * fails requireOrderInvariant.
     */
    fun selectOrder(selectedOrder: PosOrder): PosOrder = synchronized(stateLock) { resetState(selectedOrder) }

    /**
     * The caller must hold stateLock. Both checks run before any mutation, so a rejected order
     * leaves the previous order's state intact. localSubmittedEvents is not cleared, so it spans
     * orders.
     */
    private fun resetState(selectedOrder: PosOrder): PosOrder {
        require(selectedOrder.warehouseId == warehouseId) {
            "Order is not assigned to this warehouse"
        }
        require(selectedOrder.items.isNotEmpty()) { "Order must contain at least one item" }
        order = selectedOrder
        verifiedPieceItems.clear()
        verifiedPieceCounts.clear()
        selectedCandidates.clear()
        weighResults.clear()
        confirmedWeightItems.clear()
        outOfStockItemIds.clear()
        jobs.clear()
        settlement = null
        forcedCurrentItemId = null
        return selectedOrder
    }

    /**
     * Returns null only when no item is forced and every item is complete, which submitWeighing
     * and printReceipt require. Example: items A, B and C, with A and B done; after A is reopened,
     * A is returned even though C is still pending.
     */
    fun currentPendingItem(): PosOrderItem? = synchronized(stateLock) {
        val current = requireOrder()
        forcedCurrentItemId
            ?.let { itemId -> current.items.firstOrNull { it.id == itemId } }
            ?: current.items.firstOrNull { item -> !isCompleted(item) }
    }

    /**
     * Works on any item, not only the current one, and single throws if the id is absent. Only the
     * completion markers are removed. The weigh result and the selected candidate remain, so a
     * reopened weight item can be weighed again without re-selecting a candidate, and a piece item
     * restarts counting from zero.
     */
    fun reopenItemForReprocess(orderItemId: String): PosOrderItem = synchronized(stateLock) {
        val current = requireOrder()
        val item = current.items.single { it.id == orderItemId }
        when (item.saleMode) {
            SaleMode.PIECE -> {
                verifiedPieceItems.remove(orderItemId)
                verifiedPieceCounts.remove(orderItemId)
            }
            SaleMode.WEIGHT -> confirmedWeightItems.remove(orderItemId)
        }
        outOfStockItemIds.remove(orderItemId)
        forcedCurrentItemId = orderItemId
        item
    }

    /**
     * 把当前待处理商品标记为售罄，跳过核验/称重，并返回下一个待处理商品。
     */
    fun markItemOutOfStock(orderItemId: String): PosOrderItem? = synchronized(stateLock) {
        val current = requireOrder()
        val item = current.items.single { it.id == orderItemId }
        // Only the current pending item can be skipped.
        requireCurrent(item)
        outOfStockItemIds += orderItemId
        when (item.saleMode) {
            SaleMode.PIECE -> {
                // 标记为"已核验"以便 currentPendingItem() 跳过
                verifiedPieceCounts[orderItemId] = item.expectedQuantity
                // Setting the count to expectedQuantity makes snapshot show the item as fully
                // counted.
                verifiedPieceItems += orderItemId
            }
            SaleMode.WEIGHT -> {
                confirmedWeightItems += orderItemId
                // Removing the weigh result keeps a skipped item out of submitWeighing and out of
                // the labels printed by submitWeighingAndPrintLabels.
                weighResults.remove(orderItemId)
            }
        }
        // Because requireCurrent passed, a set forced id can only point at this item.
        if (forcedCurrentItemId == orderItemId) forcedCurrentItemId = null
        // Returns the next incomplete item by order position, or null when none remain.
        order?.items?.firstOrNull { !isCompleted(it) }
    }

    /** 当前订单内某 [orderItemId] 是否已被标记为售罄 */
    fun isOutOfStock(orderItemId: String): Boolean = synchronized(stateLock) { orderItemId in outOfStockItemIds }

    /**
     * 扫描商品条码并核验当前待处理的 PIECE 项；扫码在锁外执行。
     */
    fun verifyPieceItem(orderItemId: String): Boolean =
        verifyPieceItem(orderItemId, adapters.productBarcodeScanner.scan())

    /**
     * 应用已得到的 [scannedBarcode]：在持有 [stateLock] 的情况下做条码一致性校验。
     */
    fun verifyPieceItem(orderItemId: String, scannedBarcode: String): Boolean = synchronized(stateLock) {
        // The check runs in this order: the item must be current and a PIECE item, the scan must
        // be non-blank, and the item must have a barcode configured.
        val current = requireOrder()
        val item = current.items.single { it.id == orderItemId }
        requireCurrent(item)
        require(item.saleMode == SaleMode.PIECE) { "Only PIECE items can be verified by barcode" }
        val scanned = scannedBarcode.trim()
        require(scanned.isNotBlank()) { "请输入或扫描商品条码" }
        require(!item.barcode.isNullOrBlank()) {
            "当前订单项未配置商品条码，请转人工异常处理"
        }
        // This is an exact, case-sensitive comparison after trimming the scan only. A mismatch
        // returns false and leaves the count unchanged.
        val isMatching = scanned == item.barcode
        if (isMatching) {
            // With expectedQuantity 2, the first match stores 1 and the item stays pending; the
            // second stores 2 and the item completes. With an expectedQuantity of 0 or less, the
            // first match completes the item.
            val verifiedQuantity = (verifiedPieceCounts[item.id] ?: 0) + 1
            verifiedPieceCounts[item.id] = verifiedQuantity
            if (verifiedQuantity >= item.expectedQuantity) {
                verifiedPieceItems += item.id
                // Clearing the forced id makes currentPendingItem fall back to the first
                // incomplete item.
                if (forcedCurrentItemId == item.id) forcedCurrentItemId = null
            }
        }
        isMatching
    }

    /**
     * Counts one unit exactly like a matching scan, but skips every barcode check. It returns true
     * whenever the preconditions pass.
     */
    fun confirmPieceItemManually(orderItemId: String): Boolean = synchronized(stateLock) {
        val current = requireOrder()
        val item = current.items.single { it.id == orderItemId }
        requireCurrent(item)
        require(item.saleMode == SaleMode.PIECE) {
            "Only PIECE items support manual confirmation"
        }
        val verifiedQuantity = (verifiedPieceCounts[item.id] ?: 0) + 1
        verifiedPieceCounts[item.id] = verifiedQuantity
        if (verifiedQuantity >= item.expectedQuantity) {
            verifiedPieceItems += item.id
            if (forcedCurrentItemId == item.id) forcedCurrentItemId = null
        }
        true
    }

    /**
     * 校验当前待处理的 WEIGHT 项后调用 AI 识别，返回候选列表供收银员选择。
     */
    fun recognizeWeightItem(orderItemId: String): List<AiCandidate> {
        // The checks run under the lock, but recognize runs after it is released and its
        // candidates are not stored. The current item may therefore change before
        // selectAiCandidate, which checks everything again.
        synchronized(stateLock) {
            val current = requireOrder()
            val item = current.items.single { it.id == orderItemId }
            requireCurrent(item)
            require(item.saleMode == SaleMode.WEIGHT) { "Only WEIGHT items use AI candidates" }
        }
        // 识别过程在锁外执行，避免阻塞其他操作
        return adapters.aiRecognitionAdapter.recognize()
    }

    fun selectAiCandidate(orderItemId: String, candidate: AiCandidate) {
        synchronized(stateLock) {
            val current = requireOrder()
            val item = current.items.single { it.id == orderItemId }
            requireCurrent(item)
            require(item.saleMode == SaleMode.WEIGHT) { "Only WEIGHT items accept AI candidates" }
            // A candidate for any other SKU is rejected and nothing is stored. A valid candidate
            // overwrites any earlier choice.
            require(candidate.skuId == item.skuId) {
                "AI candidate differs from ordered SKU and needs manual exception handling"
            }
            selectedCandidates[orderItemId] = candidate
        }
    }

    /**
     * 对当前待处理的 WEIGHT 品项调用 AI 学习，为该 SKU 追加样本。
     *
     * 学习结果的 SKU 与订单不一致或未追加样本时抛 [IllegalStateException]。
     */
    fun learnExpectedWeightItem(orderItemId: String): AiLearningResult {
        // Only validation holds the lock. The learning result is returned to the caller and is not
        // kept in any state here.
        val item = synchronized(stateLock) {
            val current = requireOrder()
            val learnItem = current.items.single { it.id == orderItemId }
            requireCurrent(learnItem)
            require(learnItem.saleMode == SaleMode.WEIGHT) { "Only WEIGHT items can be learned" }
            learnItem
        }
        // 学习调用在锁外执行，避免阻塞其他操作
        val learningResult = adapters.aiLearningAdapter.learnSku(item.skuId)
        // check raises IllegalStateException, unlike the IllegalArgumentException raised by the
        // require calls.
        check(learningResult.skuId == item.skuId) { "AI learning result differs from ordered SKU" }
        check(learningResult.appended) { "AI learning did not append a sample" }
        return learningResult
    }

    /**
     * 收银员确认 AI 候选是否与预期 SKU 匹配。
     */
    fun confirmExpectedWeightItem(orderItemId: String, matchingCandidate: AiCandidate?) {
        synchronized(stateLock) {
            val current = requireOrder()
            val item = current.items.single { it.id == orderItemId }
            requireCurrent(item)
            require(item.saleMode == SaleMode.WEIGHT) { "Only WEIGHT items accept confirmation" }
            // A null candidate means the cashier confirmed the item with no matching AI candidate.
            require(matchingCandidate == null || matchingCandidate.skuId == item.skuId) {
                "AI candidate differs from ordered SKU and cannot be confirmed"
            }
            // The fallback candidate has confidence 0.0 and is built from the order item. It
            // satisfies the key check in weighSelectedItem and is copied into the weigh result.
            selectedCandidates[orderItemId] = matchingCandidate
                ?: AiCandidate(
                    productId = item.productId,
                    skuId = item.skuId,
                    displayName = item.productName,
                    confidence = 0.0,
                    modelVersion = "HPRT_HUMAN_CONFIRMED_AFTER_STUDY"
                )
        }
    }

    fun weighSelectedItem(
        orderItemId: String,
        tareSource: TareSource = TareSource.SCALE
    ): WeighResult {
        // 持锁读取订单与目标商品，随后在锁外读秤（阻塞调用）。
        // 创建 WeighResult 前再持锁校验 orderId，不一致视为订单切换，抛异常丢弃。
        val (orderId, item) = synchronized(stateLock) {
            val current = requireOrder()
            val weighItem = current.items.single { it.id == orderItemId }
            requireCurrent(weighItem)
            require(weighItem.saleMode == SaleMode.WEIGHT) { "Only WEIGHT items can be weighed" }
            // Having a candidate for the item, either selected or confirmed, is the only
            // precondition beyond the item being current.
            require(orderItemId in selectedCandidates) { "Confirm the AI candidate before weighing" }
            Pair(current.id, weighItem)
        }
        // The scale read blocks and runs without the lock.
        val reading = adapters.electronicScaleAdapter.readWeight()
        require(reading.stable) { "Weight is unstable; do not submit" }
        // Preset sources all use item.presetTareGram, while MANUAL is always rejected.
        val tareWeightGram = when (tareSource) {
            TareSource.SCALE -> reading.tareWeightGram
            TareSource.PRESET_SKU,
            TareSource.PRESET_PACKAGE,
            TareSource.PRESET_BASKET -> item.presetTareGram
            TareSource.MANUAL -> throw IllegalArgumentException("Manual correction requires a separate audited flow")
        }
        // Example: gross 1200 g with tare 150 g gives net 1050 g, which passes when the expected
        // weight is 1100 g and fails when it is 1000 g.
        require(reading.grossWeightGram >= tareWeightGram) { "Gross weight must not be lower than tare" }
        val netWeightGram = reading.grossWeightGram - tareWeightGram
        require(netWeightGram > 0L) {
            "未检测到商品重量（净重 ${netWeightGram}g），" +
                "请确认商品已放上秤后再确认称重"
        }
        require(netWeightGram <= 50_000L) {
            "称重结果 ${netWeightGram}g 超出 50kg 量程，" +
                "疑似秤具异常，请检查商品与秤后重试"
        }
        // An expected weight that is null, zero or negative turns off the upper bound against the
        // order estimate.
        val expectedWeightGram = item.expectedWeightGram?.takeIf { it > 0L }
        require(expectedWeightGram == null || netWeightGram <= expectedWeightGram) {
            "称重 ${netWeightGram}g 超过该商品订单预估总重量 ${expectedWeightGram}g，" +
                "请核对是否拿错商品、包装皮重是否已扣除，调整后重新确认"
        }

        // 重新持锁校验 orderId，防止读秤期间订单已被切换
        synchronized(stateLock) {
            // Fails if a different order was selected during the scale read.
            requireOrderInvariant(orderId)
            // If the same order was selected again during the read, the id check passes but
            // resetState cleared selectedCandidates, and this check catches that case.
            require(orderItemId in selectedCandidates) {
                "Confirm the AI candidate before weighing"
            }
            val candidate = selectedCandidates[orderItemId]
            // Each weighing gets a fresh random deviceEventId, so the backend sees a new event
            // every time.
            weighResults[item.id] = WeighResult(
                orderItemId = orderItemId,
                deviceEventId = UUID.randomUUID().toString(),
                sourceType = "DEVICE",
                grossWeightGram = reading.grossWeightGram,
                tareWeightGram = tareWeightGram,
                netWeightGram = reading.grossWeightGram - tareWeightGram,
                tareSource = tareSource,
                stable = reading.stable,
                weighedAtEpochMs = reading.readAtEpochMs,
                recognizedProductId = candidate?.productId,
                aiConfidence = candidate?.confidence,
                aiModelVersion = candidate?.modelVersion
            )
            return weighResults[item.id]!!
        }
    }

    /**
     * Needs an existing weigh result for the current WEIGHT item. It returns the next incomplete
     * item, or null.
     */
    fun confirmWeighedItem(orderItemId: String): PosOrderItem? = synchronized(stateLock) {
        val current = requireOrder()
        val item = current.items.single { it.id == orderItemId }
        requireCurrent(item)
        require(item.saleMode == SaleMode.WEIGHT) {
            "Only WEIGHT items need weighing confirmation"
        }
        require(orderItemId in weighResults) { "Weigh the item before confirming it" }
        confirmedWeightItems += orderItemId
        if (forcedCurrentItemId == orderItemId) forcedCurrentItemId = null
        order?.items?.firstOrNull { !isCompleted(it) }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun submitWeighing(): String {
        // 捕获当前订单身份 + 本地结果集合后再调用网络，网络返回后再持锁 apply settlement。
        val (orderId, results) = synchronized(stateLock) {
            val current = requireOrder()
            // The nested synchronized call inside currentPendingItem re-enters the same monitor,
            // which is allowed.
            require(currentPendingItem() == null) { "Complete every order item before submitting weighing" }
            // Includes results already sent by submitWeighResultEarly. They are sent again with
            // the same event ids, which the backend may report as duplicates.
            val snapshot = weighResults.values.toList()
            require(snapshot.isNotEmpty()) { "No weighing result to submit" }
            // 同一 deviceEventId 已在本地提交过不同内容时抛错
            for (result in snapshot) {
                val previous = localSubmittedEvents[result.deviceEventId]
                if (previous != null && previous != result) {
                    throw IllegalArgumentException("Local deviceEventId conflict")
                }
            }
            Pair(current.id, snapshot)
        }
        // The network call runs without the lock.
        val response = adapters.gateway.submitWeighResults(orderId, results)
        synchronized(stateLock) {
            // 网络期间若订单被切换，应抛错退出，避免把过期 settlement 落地到新订单状态。
            requireOrderInvariant(orderId)
            // 服务端必须对每个本地 deviceEventId 都给出 accepted/duplicate；缺任何一条即中止
            val confirmedIds = (response.acceptedEventIds + response.duplicateEventIds).toSet()
            // Example: results e1, e2 and e3, with e1 accepted and e2 duplicate. e3 is
            // unconfirmed, so the call throws before settlement or localSubmittedEvents change.
            val notConfirmed = results.filter { it.deviceEventId !in confirmedIds }
            if (notConfirmed.isNotEmpty()) {
                // Unconfirmed results whose item is not found are left out of the names, and a
                // blank list falls back to a generic label.
                val failedNames = notConfirmed.mapNotNull { r ->
                    order?.items?.singleOrNull { it.id == r.orderItemId }?.productName
                }.distinct().joinToString("、")
                throw IllegalStateException(
                    "以下商品的称重未被后台受理（重量异常或数据被拒）：" +
                        "${failedNames.ifBlank { "未知商品" }}——请重新称重该商品后再提交，勿凭预估金额发货"
                )
            }
            // Settlement and the local event record are written together, and only after full
            // confirmation.
            settlement = response.settlement
            results.forEach { localSubmittedEvents[it.deviceEventId] = it }
        }
        // The returned text reports the accepted and duplicate counts followed by the backend
        // message.
        return "accepted=${response.acceptedEventIds.size}, " +
            "duplicate=${response.duplicateEventIds.size}; ${response.backendMessage}"
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun submitWeighResultEarly(orderItemId: String): Boolean {
        // Does not require the item to be current or confirmed, only that it has a weigh result.
        val (orderId, result, alreadySubmitted) = synchronized(stateLock) {
            val currentOrder = requireOrder()
            val weighResult = weighResults[orderItemId]
                ?: throw IllegalArgumentException("该商品还没有称重记录")
            val previous = localSubmittedEvents[weighResult.deviceEventId]
            Triple(currentOrder.id, weighResult, previous != null)
        }
        // An event already recorded locally returns false without contacting the backend.
        if (alreadySubmitted) return false
        val response = adapters.gateway.submitWeighResults(orderId, listOf(result))
        synchronized(stateLock) {
            // Recording the event here does not set settlement, so labels still wait for
            // submitWeighing.
            requireOrderInvariant(orderId)
            val confirmed = (response.acceptedEventIds + response.duplicateEventIds).toSet()
            if (result.deviceEventId !in confirmed) {
                throw IllegalArgumentException("该件称重未被后台受理（重量异常），请重新称重该商品")
            }
            localSubmittedEvents[result.deviceEventId] = result
        }
        return true
    }

    /**
     * Needs the item's weigh result plus a settled line for it that carries actualAmountCent.
     * Otherwise it throws before anything is printed or recorded.
     */
    fun printLabel(orderItemId: String): PrintJob {
        // 持锁构建标签打印任务，上报与打印在锁外执行
        val job = synchronized(stateLock) {
            val current = requireOrder()
            val weigh = weighResults[orderItemId]
                ?: throw IllegalArgumentException("Weigh the item before printing its label")
            val settled = settlement?.items?.singleOrNull { it.orderItemId == orderItemId }
                ?: throw IllegalArgumentException("Submit weighing to the backend before printing its label")
            val item = current.items.single { it.id == orderItemId }
            val backendAmount = settled.actualAmountCent
                ?: throw IllegalArgumentException("Backend actual amount is required before label printing")
            PrintJob(
                id = UUID.randomUUID().toString(),
                type = PrintType.LABEL,
                orderId = current.id,
                orderItemId = orderItemId,
                status = PrintStatus.QUEUED,
                message = "Queued",
                productName = item.productName,
                skuName = item.skuName,
                netWeightGram = settled.actualWeightGram ?: weigh.netWeightGram,
                specWeightGram = item.expectedWeightGram,
                unitPriceCent = item.unitPriceCent,
                quantity = item.expectedQuantity,
                actualAmountCent = backendAmount,
                weighedAtEpochMs = weigh.weighedAtEpochMs
            )
        }
        // A reporter failure becomes a null tracking id, and printing still goes ahead.
        val trackingJobId = runCatching { adapters.printTaskReporter.queue(job) }.getOrNull()
        // A printer exception becomes a FAILED copy that keeps the same job id, which lets
        // reprintFailedLabels find it later.
        val printed = runCatching { adapters.labelPrinterAdapter.print(job) }
            .getOrElse { e ->
                job.copy(
                    status = PrintStatus.FAILED,
                    message = e.message ?: "打印机不可用"
                )
            }
        // The outcome is reported only when printing succeeded and queueing returned an id.
        if (printed.status == PrintStatus.PRINTED && trackingJobId != null) {
            runCatching { adapters.printTaskReporter.record(trackingJobId, printed) }
        }
        synchronized(stateLock) {
            // Stored whatever the outcome, so failed jobs stay available for reprinting.
            jobs += printed
        }
        return printed
    }

    /**
     * 重打所有打印失败的标签（不含小票）；若传入 [jobIds] 则只重打其中的失败项。
     */
    fun reprintFailedLabels(jobIds: Collection<String>? = null): List<PrintJob> {
        val targets = synchronized(stateLock) {
            // Receipts are never selected. A non-null jobIds further narrows the failed labels.
            jobs.filter {
                it.type == PrintType.LABEL && it.status == PrintStatus.FAILED &&
                    (jobIds == null || it.id in jobIds)
            }
        }
        if (targets.isEmpty()) return emptyList()

        // 调用打印机（可能抛异常），逐张兜底
        val results = targets.map { failed ->
            runCatching { adapters.labelPrinterAdapter.print(failed) }
                .getOrElse { e ->
                    failed.copy(
                        status = PrintStatus.FAILED,
                        message = e.message ?: "打印机不可用"
                    )
                }
        }
        synchronized(stateLock) {
            results.forEach { printed ->
                val index = jobs.indexOfFirst { it.id == printed.id }
                // A job that is no longer in jobs, for example after an order switch, is not
                // stored again, though it is still returned.
                if (index >= 0) jobs[index] = printed
            }
        }
        return results
    }

    /**
     * 提交称重并打印全部标签；不自动发起小票打印。
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun submitWeighingAndPrintLabels(): WeighingCompletion {
        // Any submission failure propagates before a single label is printed.
        val submissionMessage = submitWeighing()
        val (itemIds, settled) = synchronized(stateLock) {
            // One label per weighed item. Out-of-stock items have no result and so get no label.
            Pair(weighResults.keys.toList(), settlement)
        }
        // Labels print one after another, and each printLabel takes the lock on its own.
        val completedJobs = itemIds.map(::printLabel)
        return WeighingCompletion(
            backendMessage = submissionMessage,
            settlement = checkNotNull(settled),
            labelJobs = completedJobs
        )
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun submitWeighingSettledOnly(): WeighingCompletion {
        val submissionMessage = submitWeighing()
        // Unlike submitWeighingAndPrintLabels, this prints nothing.
        val settled = synchronized(stateLock) { settlement }
        return WeighingCompletion(
            backendMessage = submissionMessage,
            settlement = checkNotNull(settled),
            labelJobs = emptyList()
        )
    }

    /**
     * 打印整单小票；所有商品项完成后才可打印。
     */
    @Throws(JSONException::class)
    fun printReceipt(): PrintJob {
        val job = synchronized(stateLock) {
            val current = requireOrder()
            // Applies the same completeness rule as submitWeighing, but does not require a
            // settlement.
            require(currentPendingItem() == null) { "Complete every order item before printing the receipt" }
            PrintJob(
                id = UUID.randomUUID().toString(),
                type = PrintType.RECEIPT,
                orderId = current.id,
                orderItemId = null,
                status = PrintStatus.QUEUED,
                message = "Queued",
                qrPayload = receiptQrPayload(current.fulfillmentCode)
            )
        }
        // Unlike printLabel, exceptions from the reporter and the printer propagate here, and the
        // job is then not recorded.
        val trackingJobId = adapters.printTaskReporter.queue(job)
        val printed = adapters.receiptPrinterAdapter.print(job)
        if (trackingJobId != null) adapters.printTaskReporter.record(trackingJobId, printed)
        synchronized(stateLock) {
            jobs += printed
        }
        return printed
    }

    /**
     * currentPendingItemId here ignores forcedCurrentItemId, so it can differ from currentPendingItem.
     */
    fun snapshot(): PosFlowSnapshot = synchronized(stateLock) {
        // Every collection is copied under the lock, so callers get a consistent, immutable view.
        val current = order
        PosFlowSnapshot(
            order = current,
            verifiedPieceItemIds = verifiedPieceItems.toSet(),
            verifiedPieceCounts = verifiedPieceCounts.toMap(),
            confirmedWeightItemIds = confirmedWeightItems.toSet(),
            outOfStockItemIds = outOfStockItemIds.toSet(),
            currentPendingItemId = current?.items?.firstOrNull { item -> !isCompleted(item) }?.id,
            weighResults = weighResults.values.toList(),
            printJobs = jobs.toList(),
            settlement = settlement
        )
    }

    /**
     * Raises IllegalStateException, while the other guards raise IllegalArgumentException.
     */
    private fun requireOrder(): PosOrder = order ?: throw IllegalStateException(
        "Scan an online fulfillment code first"
    )

    /**
     * Compares order ids only, so selecting the same order again passes this check.
     */
    private fun requireOrderInvariant(orderId: String) {
        require(order?.id == orderId) {
            "订单已切换，本次操作作废，请重新处理当前订单"
        }
    }

    /**
     * Re-acquires stateLock through currentPendingItem; every caller already holds it, and the
     * monitor is reentrant.
     */
    private fun requireCurrent(item: PosOrderItem) {
        require(currentPendingItem()?.id == item.id) { "Process the current pending item first" }
    }

    /**
     * Out-of-stock items count as completed because marking them adds them to these same sets.
     */
    private fun isCompleted(item: PosOrderItem): Boolean = when (item.saleMode) {
        SaleMode.PIECE -> item.id in verifiedPieceItems
        SaleMode.WEIGHT -> item.id in confirmedWeightItems
    }

    private fun receiptQrPayload(fulfillmentCode: String): String {
        // The fulfillment code must be 8 to 128 characters of letters, digits, dot, underscore,
        // colon or hyphen. Otherwise the receipt fails before any printing.
        require(Regex("[A-Za-z0-9._:-]{8,128}").matches(fulfillmentCode)) { "Invalid fulfillment code" }
        // The payload is a fixed prefix followed by the unchanged fulfillment code.
        return "ZXS:F:1:$fulfillmentCode"
    }
}
