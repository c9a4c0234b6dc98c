/*
 * Checks the pure rules beneath the Hprt device code: weight text to whole grams, AI catalog
 * parsing and syncing, filtering AI results by confidence, device codes to messages, AI
 * activation, and ordering of serial-port candidates. Each test calls the parsers and mappers
 * directly, except the catalog sync, which runs through BackendFulfillmentGateway with a fixed
 * answer. Refusals show up as IllegalArgumentException and device failures as
 * IllegalStateException, whose message `failure` returns.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.DeviceCheckStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the HPRT scale, AI and printer code rests on; org.json (the catalog) needs Robolectric. */
@RunWith(RobolectricTestRunner::class)
class HprtRulesTest {
    private fun iae(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { block() }
    private fun failure(block: () -> Unit): String = assertThrows(IllegalStateException::class.java) { block() }.message!!

    @Test
    fun weightFramesBecomeWholeGramsWithNetEqualToGrossLessTare() {
        // "1.250" kg is 1250 g, " 0.05" is 50 g and "1.2" is 1200 g; the unit " KG " is trimmed
        // and matched regardless of case.
        assertEquals(HprtWeightSnapshot(1250, 50, 1200, true), HprtWeightParser.parse("1.250", " 0.05", "1.2", " KG ", "stable"))
        // "克" is grams, a leading "+" is accepted, and "Unstable" reads as not stable.
        assertEquals(HprtWeightSnapshot(350, 0, 350, false), HprtWeightParser.parse("+350", "0", "350", "克", "Unstable"))
        // 1250 − 50 = 1200, not the 1100 reported, so the frame is refused.
        iae { HprtWeightParser.parse("1.250", "0.050", "1.100", "kg", "Stable") }
        // Negative weights are refused.
        iae { HprtWeightParser.parse("-0.1", "0", "-0.1", "kg", "Stable") }
        iae { HprtWeightParser.toGram("1,2", "kg") }
        iae { HprtWeightParser.toGram("1.2", "lb") }
        // 1.2345 kg is 1234.5 g and 0.5 g is half a gram: a value that is not a whole gram throws
        // ArithmeticException rather than being rounded.
        assertThrows(ArithmeticException::class.java) { HprtWeightParser.toGram("1.2345", "kg") }
        assertThrows(ArithmeticException::class.java) { HprtWeightParser.toGram("0.5", "g") }
    }

    @Test
    fun aiCatalogKeepsConfidenceIn0To100PluWithin8DigitsAndUniqueClassIds() {
        val entry = HprtAiCatalogEntry("11", "111", "西红柿", 80)
        // Keys become Int class IDs, productId " 11 " is trimmed, and an entry without
        // minimumConfidencePercent uses the constructor's default.
        assertEquals(mapOf(7 to entry, 8 to HprtAiCatalogEntry("12", "121", "黄瓜")), HprtAiCatalogParser.parse(
            """{"7":{"productId":" 11 ","skuId":"111","displayName":"西红柿","minimumConfidencePercent":80},"8":{"productId":"12","skuId":"121","displayName":"黄瓜"}}"""))
        assertEquals(emptyMap<Int, HprtAiCatalogEntry>(), HprtAiCatalogParser.parse(" "))
        val ids = """"productId":"1","skuId":"1","displayName""""
        // Refused in turn: a non-numeric key, a nine-digit class ID, a blank displayName, a
        // confidence of 101.
        for (bad in listOf(""""x":{$ids:"a"}""", """"100000000":{$ids:"a"}""", """"7":{$ids:" "}""", """"7":{$ids:"a","minimumConfidencePercent":101}"""))
            iae { HprtAiCatalogParser.parse("{$bad}") }

        // The app's sync: backend mappings through the gateway into the store; a bad list keeps the old catalog.
        val store = HprtAiCatalogStore(mapOf(7 to entry))
        var items = """{"classId":1,"productId":21,"skuId":211,"displayName":"五花肉","minConfidencePercent":60}"""
        // The lambda reads `items` at each call, so changing it changes the next refresh's answer.
        val sync = BackendHprtAiCatalogSyncAdapter(BackendFulfillmentGateway("POS-1") { _, _, _, _ ->
            """{"data":{"items":[$items],"aiActivationCode":" "}}"""
        }, store)
        // Duplicate class IDs, a confidence of -1 and a nine-digit class ID are each refused, and
        // the store keeps its earlier catalog.
        for (bad in listOf("$items,$items", items.replace("60", "-1"), items.replace(":1,", ":100000000,"))) {
            items = bad
            iae { sync.refresh() }
            assertEquals(mapOf(7 to entry), store.snapshot())
        }
        items = items.replace(":100000000,", ":99999999,")
        assertEquals(1, sync.refresh().mappingCount)
        // 99_999_999, eight digits, is accepted; the backend's numeric IDs become text, and
        // minConfidencePercent fills the entry's minimum.
        assertEquals(mapOf(99_999_999 to HprtAiCatalogEntry("21", "211", "五花肉", 60)), store.snapshot())
    }

    @Test
    fun aiResultsPassTheHigherThresholdAndComeSortedByConfidence() {
        val catalog = mapOf(1 to HprtAiCatalogEntry("p1", "s1", "A", 80), 2 to HprtAiCatalogEntry("p2", "s2", "B"), 3 to HprtAiCatalogEntry("p3", "s3", "C"))
        val raw = listOf(HprtAiRawResult(1, 75), HprtAiRawResult(2, 60), HprtAiRawResult(9, 99), HprtAiRawResult(3, 90), HprtAiRawResult(1, 80))
        // At 50, class 1 at 75 fails its own 80 but 80 passes, class 9 has no entry and is
        // dropped, and results come highest first as fractions (90 → 0.9).
        assertEquals(listOf("s3" to 0.9, "s1" to 0.8, "s2" to 0.6), HprtAiResultMapper.map(raw, catalog, 50).map { it.skuId to it.confidence })
        // At 61, B's 60 falls below the global threshold, so the higher of the two thresholds
        // applies.
        assertEquals(listOf("s3", "s1"), HprtAiResultMapper.map(raw, catalog, 61).map { it.skuId })
        // Raw confidences above 100 and a threshold above 100 are refused.
        iae { HprtAiResultMapper.map(raw + HprtAiRawResult(2, 101), catalog, 0) }
        iae { HprtAiResultMapper.map(raw, catalog, 101) }
    }

    @Test
    fun deviceCodesBecomeMessages() {
        // The scale reports success as 1, so 0 fails; an unknown code is shown in upper-case hex.
        HprtScaleErrors.requireSuccess("去皮", 1)
        assertEquals("去皮失败：重量不稳定", failure { HprtScaleErrors.requireSuccess("去皮", 0x8100) })
        assertEquals("归零失败：未知错误码 0xABCD", failure { HprtScaleErrors.requireSuccess("归零", 0xABCD) })
        failure { HprtScaleErrors.requireSuccess("归零", 0) }
        // AI recognition reports success as 0; an unknown code is shown in decimal.
        HprtAiRecognitionErrors.requireSuccess(0)
        assertEquals("汉印 AI 识别失败：设备尚未激活", failure { HprtAiRecognitionErrors.requireSuccess(2) })
        assertTrue(failure { HprtAiRecognitionErrors.requireSuccess(9) }.endsWith("未知错误码 9"))
        // Status 0 has no message; an unknown code gets a generic one.
        assertEquals(listOf(null, "缺纸", "打印机忙", "未知状态码 99"), listOf(0, 1, 6, 99).map(HprtPrinterStatus::message))
        assertEquals(listOf(DeviceCheckStatus.PASS, DeviceCheckStatus.FAIL, DeviceCheckStatus.WARNING, DeviceCheckStatus.WARNING, DeviceCheckStatus.FAIL),
            listOf(0, 1, 2, 6, 8).map(HprtPrinterStatus::checkStatus))
    }

    @Test
    fun aiActivationRegistersTheCleanedCodeAndChecksTheStateAgain() {
        val registered = mutableListOf<String>()
        var state = 0
        fun activate(code: String, answer: Int = 0, becomes: Int = 1) =
            HprtAiActivation.activate(code, { state }) { registered += it; state = becomes; answer }
        // Zero-width and ideographic spaces are removed, leaving nothing, so the code is refused.
        iae { activate("\u200B \u3000") }
        // Cleaned to "ABCD" by removing the inner ideographic space and the BOM.
        failure { activate(" AB\u3000CD\uFEFF ", becomes = 0) } // register said 0, the state stayed inactive
        // A non-zero answer from register fails even though the state did become active.
        failure { activate("ABCD", answer = 5) }
        assertEquals(listOf("ABCD", "ABCD"), registered)
        state = 0
        assertEquals(AiActivationState.ACTIVATED, activate("ABCD"))
        assertEquals(AiActivationState.ACTIVATED, activate("EFGH")) // already active: not registered again
        assertEquals(3, registered.size)
        // State 0 means not activated; an unknown state such as 7 is an IllegalStateException.
        assertThrows(AiActivationRequiredException::class.java) { HprtAiActivation.requireActivated { 0 } }
        failure { HprtAiActivation.state { 7 } }
    }

    @Test
    fun scalePortCandidatesComeInPrefixOrder() {
        // Names matching none of the prefixes (tty0, null) are dropped; results follow prefix
        // order, ttyHSL before ttyHS, and within a prefix keep their input order, ttyS1 before
        // ttyS0.
        assertEquals(listOf("/dev/ttyS1", "/dev/ttyS0", "/dev/ttyHSL0", "/dev/ttyHS1", "/dev/ttyGS0", "/dev/ttyUSB0", "/dev/ttyACM0"),
            HprtScalePortProber.candidatePorts(listOf("tty0", "ttyUSB0", "ttyS1", "null", "ttyHSL0", "ttyACM0", "ttyS0", "ttyHS1", "ttyGS0")))
    }
}
