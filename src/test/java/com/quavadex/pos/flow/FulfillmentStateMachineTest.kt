/*
 * Runs FulfillmentStateMachine on MockAdapters with only the order, the scale and the gateway's
 * weighing answer replaced. The order is the demo order plus a "melon" weight item with no
 * expected weight; the scale returns whatever `reading` holds, and the gateway records each
 * submission. The fake backend accepts an event ID once, reports it as duplicate afterwards, and
 * neither accepts nor marks duplicate the items in `refused`. Each test checks which item is
 * current after an action and which calls are refused out of turn.
 */
package com.quavadex.pos.flow

import com.quavadex.pos.device.ElectronicScaleAdapter
import com.quavadex.pos.device.FulfillmentGateway
import com.quavadex.pos.device.MockAdapters
import com.quavadex.pos.device.MockFulfillmentGateway
import com.quavadex.pos.device.SubmittedWeighResponse
import com.quavadex.pos.domain.PrintStatus
import com.quavadex.pos.domain.TareSource
import com.quavadex.pos.domain.WeighResult
import com.quavadex.pos.domain.WeighSettlement
import com.quavadex.pos.domain.WeighSettlementItem
import com.quavadex.pos.domain.WeightReading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's state machine on the mock adapter set; only the order, the scale and the backend's answers are swapped. */
class FulfillmentStateMachineTest {
    private val demo = MockAdapters.demoOrder()
    // toothbrush: PIECE ×2 with a barcode; tomato: WEIGHT ≤ 700 g, preset tare 15 g; melon: WEIGHT, no expected weight
    private val order = demo.copy(items = demo.items + demo.items[1].copy(id = "melon", expectedWeightGram = 0))
    private val brush = order.items[0].id
    private val tomato = order.items[1].id
    private val melon = "melon"
    /**
     * 715 g gross with 15 g tare, stable: 700 g net, exactly the tomato's bound.
     */
    private var reading = WeightReading(715, 15, true, 1L)
    /** Order items whose events the backend neither accepts nor calls duplicate. */
    private var refused = setOf<String>()
    /**
     * One entry per submission, early or final, so the count shows whether a call reached the
     * backend.
     */
    private val sent = mutableListOf<List<WeighResult>>()
    /**
     * Event IDs accepted so far; they come back as duplicates on any later submission.
     */
    private val seen = mutableSetOf<String>()
    /**
     * Every call not overridden goes to MockFulfillmentGateway.
     */
    private val backend = object : FulfillmentGateway by MockFulfillmentGateway() {
        override fun fetchOnlineOrder(fulfillmentCode: String, warehouseId: String) = order
        override fun submitWeighResults(orderId: String, results: List<WeighResult>): SubmittedWeighResponse {
            sent += results
            val ok = results.filter { it.orderItemId !in refused }.map { it.deviceEventId }
            val settled = WeighSettlement("NONE", 0, "SUCCEEDED", 900, results.map { WeighSettlementItem(it.orderItemId, it.netWeightGram, 450) })
            // The settlement reports a payable of 900 and 450 per item whatever was sent.
            return SubmittedWeighResponse(ok - seen, ok.filter { it in seen }, "ok", settled).also { seen += ok }
        }
    }
    private val scale = object : ElectronicScaleAdapter {
        override fun readWeight() = reading
        override fun tare() = reading.tareWeightGram
    }
    /**
     * The fulfillment code is padded with spaces so that loading must trim it.
     */
    private val flow = FulfillmentStateMachine(MockAdapters.create().copy(gateway = backend, electronicScaleAdapter = scale), order.warehouseId)
        .apply { loadOnlineOrder(" ${order.fulfillmentCode} ") }

    private fun iae(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { block() }
    private fun current() = flow.currentPendingItem()?.id

    @Test
    fun onlyTheCurrentItemIsActedOnAndPieceItemsCountToTheirQuantity() {
        assertEquals(brush, current())
        iae { flow.confirmExpectedWeightItem(tomato, null) }
        // A barcode that does not match returns false and counts nothing.
        assertFalse(flow.verifyPieceItem(brush, "6900000000099"))
        assertEquals(emptyMap<String, Int>(), flow.snapshot().verifiedPieceCounts)
        assertTrue(flow.verifyPieceItem(brush)) // the scanner reads the item's barcode
        // The brush needs two verifications for its quantity of 2, so it stays current after one.
        assertEquals(brush, current())
        iae { flow.printReceipt() }
        assertTrue(flow.verifyPieceItem(brush, " 6900000000012 "))
        assertEquals(tomato, current())
        iae { flow.confirmPieceItemManually(brush) }
        iae { flow.printReceipt() }
        // Nothing has been weighed yet, so there is nothing to submit.
        iae { flow.submitWeighing() }
    }

    @Test
    fun outOfStockAndReopenMoveTheCurrentItem() {
        // Marking an item out of stock returns the next pending item.
        assertEquals(tomato, flow.markItemOutOfStock(brush)?.id)
        flow.confirmExpectedWeightItem(tomato, null)
        flow.weighSelectedItem(tomato)
        assertEquals(melon, flow.markItemOutOfStock(tomato)?.id)
        // Null once no item is pending.
        assertNull(flow.markItemOutOfStock(melon))
        assertEquals(PrintStatus.PRINTED, flow.printReceipt().status)
        iae { flow.submitWeighing() } // out-of-stock items leave nothing weighed, even one weighed before
        flow.reopenItemForReprocess(brush)
        flow.reopenItemForReprocess(tomato)
        assertFalse(flow.isOutOfStock(tomato))
        assertTrue(flow.isOutOfStock(melon))
        assertEquals(tomato, current()) // forced ahead of the first incomplete item
        // The snapshot still reports the first incomplete item.
        assertEquals(brush, flow.snapshot().currentPendingItemId)
        iae { flow.confirmPieceItemManually(brush) }
        // With the tomato out of stock again, the brush becomes current.
        assertEquals(brush, flow.markItemOutOfStock(tomato)?.id)
        assertEquals(brush, current())
        flow.confirmPieceItemManually(brush) // reopening cleared the count: 1 of 2
        assertEquals(brush, current())
        iae { flow.printReceipt() }
        flow.confirmPieceItemManually(brush)
        assertNull(current())
    }

    @Test
    fun weighingNeedsAConfirmedCandidateAStableReadingAndANetWithinBounds() {
        flow.markItemOutOfStock(brush)
        // Weighing needs a confirmed expected-weight item or a selected AI candidate.
        iae { flow.weighSelectedItem(tomato) }
        // The first recognition candidate matches the item; the second does not and cannot be
        // selected.
        val (match, other) = flow.recognizeWeightItem(tomato)
        iae { flow.selectAiCandidate(tomato, other) }
        iae { flow.weighSelectedItem(tomato) }
        flow.selectAiCandidate(tomato, match)
        iae { flow.confirmWeighedItem(tomato) }
        reading = WeightReading(715, 15, false, 1L)
        iae { flow.weighSelectedItem(tomato) }
        reading = reading.copy(stable = true)
        // A MANUAL tare source is refused for this reading.
        iae { flow.weighSelectedItem(tomato, TareSource.MANUAL) }
        reading = WeightReading(716, 15, true, 1L)
        iae { flow.weighSelectedItem(tomato) } // 701 g > 700 g ordered
        reading = WeightReading(15, 15, true, 1L)
        iae { flow.weighSelectedItem(tomato) } // nothing on the scale
        reading = WeightReading(715, 0, true, 1L)
        // The scale reports no tare, so a SCALE tare source is refused.
        iae { flow.weighSelectedItem(tomato, TareSource.SCALE) }
        // The item's preset 15 g tare gives 715 − 15 = 700 g net.
        val weighed = flow.weighSelectedItem(tomato, TareSource.PRESET_SKU)
        assertEquals(listOf(15L, 700L), listOf(weighed.tareWeightGram, weighed.netWeightGram))
        assertEquals(match.confidence, weighed.aiConfidence)
        assertEquals(melon, flow.confirmWeighedItem(tomato)?.id)

        flow.confirmExpectedWeightItem(melon, null)
        reading = WeightReading(50_016, 15, true, 1L)
        // 50_016 − 15 = 50_001 g, over the 50_000 g cap.
        iae { flow.weighSelectedItem(melon) } // over 50 kg
        reading = WeightReading(50_015, 15, true, 1L)
        assertEquals(50_000L, flow.weighSelectedItem(melon).netWeightGram) // an expected weight of 0 sets no bound
        flow.reopenItemForReprocess(tomato)
        assertEquals(melon, flow.confirmWeighedItem(tomato)?.id) // its weighing is kept
    }

    @Test
    fun submitWeighingNeedsEveryEventTakenAndEarlySubmitSkipsWhatWasSent() {
        flow.markItemOutOfStock(brush)
        flow.confirmExpectedWeightItem(tomato, null)
        flow.weighSelectedItem(tomato)
        flow.confirmWeighedItem(tomato)
        flow.confirmExpectedWeightItem(melon, null)
        reading = WeightReading(1015, 15, true, 1L)
        flow.weighSelectedItem(melon)
        iae { flow.submitWeighing() } // melon not confirmed yet
        refused = setOf(tomato)
        // The backend took no event for the tomato, so the early submit fails.
        iae { flow.submitWeighResultEarly(tomato) }
        refused = emptySet()
        assertTrue(flow.submitWeighResultEarly(tomato))
        // Already accepted: false, and nothing is sent, as the count of 2 shows.
        assertFalse(flow.submitWeighResultEarly(tomato))
        assertEquals(2, sent.size)
        flow.confirmWeighedItem(melon)
        refused = setOf(melon)
        // The tomato goes again with the melon and is recorded as seen, but the melon is refused,
        // so the submission fails and no settlement is stored.
        assertThrows(IllegalStateException::class.java) { flow.submitWeighing() }
        assertNull(flow.snapshot().settlement)
        refused = emptySet()
        // Only the melon is newly accepted; the tomato counts as a duplicate.
        assertEquals("accepted=1, duplicate=1; ok", flow.submitWeighing())
        assertEquals(setOf(tomato, melon), sent.last().map { it.orderItemId }.toSet())
        assertEquals(900L, flow.snapshot().settlement?.actualPayableAmountCent)
        // Everything is settled, so this returns false without sending; the count stays at 4.
        assertFalse(flow.submitWeighResultEarly(melon))
        assertEquals(4, sent.size)
    }
}
