/*
 * Supplies fixed demo data for the point-of-sale app: two sample orders, a pickup preview, and a
 * device adapter bundle in which every scanner, AI, scale, printer and diagnostics adapter returns
 * canned values. The pickup constants tie demoPickupOrder and demoPickupPreview to the same order
 * number and pickup code. The demo values also line up with each other: the scanners return codes
 * that match the standard demo order. create builds a new bundle on each call, and nothing inside
 * it depends on real hardware.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.AiCandidate
import com.quavadex.pos.domain.AiCatalogSyncResult
import com.quavadex.pos.domain.AiLearningResult
import com.quavadex.pos.domain.DeliveryMethod
import com.quavadex.pos.domain.DeviceCatalogEntry
import com.quavadex.pos.domain.DeviceCheckResult
import com.quavadex.pos.domain.DeviceCheckStatus
import com.quavadex.pos.domain.DeviceIntegrationState
import com.quavadex.pos.domain.PickupOrderItem
import com.quavadex.pos.domain.PickupOrderPreview
import com.quavadex.pos.domain.PosOrder
import com.quavadex.pos.domain.PosOrderItem
import com.quavadex.pos.domain.PrintType
import com.quavadex.pos.domain.SaleMode
import com.quavadex.pos.domain.pickupPayStatusText

object MockAdapters {
    /**
     * These three constants are shared by the pickup order and its preview, so both describe the
     * same order.
     */
    const val DEMO_PICKUP_ORDER_NO = "ZX202607230004"
    const val DEMO_PICKUP_FULFILLMENT_CODE = "FULFILLMENT-DEMO-0004"
    const val DEMO_PICKUP_CODE = "862410"

    /**
     * A leading "#" is dropped only from orderNo; id and the item ids keep the raw argument. The
     * fulfillment code takes the last four characters, so the default "ZX202607230001" gives
     * "FULFILLMENT-DEMO-0001". That is exactly what the mock fulfillment scanner in create
     * returns. The toothbrush barcode likewise matches the mock product scanner.
     */
    fun demoOrder(orderNo: String = "ZX202607230001") = PosOrder(
        id = "order-$orderNo",
        orderNo = orderNo.removePrefix("#"),
        fulfillmentCode = "FULFILLMENT-DEMO-${orderNo.takeLast(4)}",
        deliveryMethod = DeliveryMethod.NORMAL,
        items = listOf(
            PosOrderItem("$orderNo-item-toothbrush", "product-toothbrush", "sku-toothbrush", "软毛牙刷", "单支装", SaleMode.PIECE, 2, barcode = "6900000000012"),
            PosOrderItem("$orderNo-item-tomato", "product-tomato", "sku-tomato-500g", "番茄", "散装", SaleMode.WEIGHT, 1, 700, null, 15)
        ),
        warehouseId = "warehouse-central-001"
    )

    /**
     * The items use the same names and specs as the preview's items, with quantities 1 and 2.
     * deliveryType is set to "PICKUP" so this order takes the pickup path.
     */
    fun demoPickupOrder() = PosOrder(
        id = "order-demo-004",
        orderNo = DEMO_PICKUP_ORDER_NO,
        fulfillmentCode = DEMO_PICKUP_FULFILLMENT_CODE,
        deliveryMethod = DeliveryMethod.NORMAL,
        items = listOf(
            PosOrderItem("$DEMO_PICKUP_ORDER_NO-item-fruitbox", "product-fruitbox", "sku-fruitbox", "时令水果礼盒", "3kg 装", SaleMode.PIECE, 1),
            PosOrderItem("$DEMO_PICKUP_ORDER_NO-item-vegetable", "product-vegetable", "sku-vegetable", "有机蔬菜拼盘", "1.2kg 装", SaleMode.PIECE, 2)
        ),
        warehouseId = "warehouse-central-001",
        deliveryType = "PICKUP",
        pickupCode = DEMO_PICKUP_CODE
    )

    /**
     * The two item amounts, 6800 + 2000, add up to the 8800 goods and payable amounts. itemCount
     * counts the two lines, not the summed quantity of 3.
     */
    fun demoPickupPreview(verified: Boolean) = PickupOrderPreview(
        orderId = "104",
        orderNo = DEMO_PICKUP_ORDER_NO,
        pickupState = if (verified) "COMPLETED" else "READY",
        pickupCode = DEMO_PICKUP_CODE,
        pickupStoreName = "示例鲜铺 · 中心仓门店",
        pickupStoreAddr = "深圳市南山区科技园 1 号仓",
        pickupReadyText = "已备货完毕，等待用户到店取货",
        nickname = "吴先生",
        mobileMasked = "137****0004",
        payStatusText = pickupPayStatusText("PAID"),
        goodsAmountCent = 8800,
        payableAmountCent = 8800,
        itemCount = 2,
        items = listOf(
            PickupOrderItem("时令水果礼盒", "3kg 装", "1", 6800),
            PickupOrderItem("有机蔬菜拼盘", "1.2kg 装", "2", 2000)
        ),
        remark = "放门口自提柜",
        createdAtText = "2026-08-29 10:24:00"
    )

    /**
     * A new MockFulfillmentGateway is built on each call, so separate bundles never share gateway
     * state.
     */
    fun create(): PosDeviceAdapters {
        val fulfillment = MockFulfillmentGateway()
        // Every catalog entry below reports MOCK_READY, so no device appears as missing.
        return PosDeviceAdapters(
            fulfillmentCodeScanner = FulfillmentCodeScanner { "FULFILLMENT-DEMO-0001" },
            productBarcodeScanner = ProductBarcodeScanner { "6900000000012" },
            aiRecognitionAdapter = AiRecognitionAdapter {
                // The recognizer ignores its input and returns the same two candidates every time.
                // The top candidate, at confidence 0.96, is the weighed tomato SKU from demoOrder.
                // The lower one, at 0.61, is a near match.
                listOf(
                    AiCandidate("product-tomato", "sku-tomato-500g", "番茄（称重）", 0.96, "mock-ai-v1"),
                    AiCandidate("product-cherry-tomato", "sku-cherry-tomato-500g", "圣女果（称重）", 0.61, "mock-ai-v1")
                )
            },
            aiLearningAdapter = AiLearningAdapter { skuId ->
                require(skuId == "sku-tomato-500g") { "Mock AI mapping does not contain SKU $skuId" }
                // This step is reached only for "sku-tomato-500g". require throws
                // IllegalArgumentException for any other SKU, so learning succeeds only for the
                // tomato candidate.
                AiLearningResult(7, skuId, "番茄（称重）", true)
            },
            aiActivationAdapter = object : AiActivationAdapter {
                // Activation is reported as done from the start, so code that checks the state
                // never asks for an activation code.
                override fun state() = AiActivationState.ACTIVATED
                // The activation code is ignored, and the result is ACTIVATED whatever string is
                // passed.
                override fun activate(activationCode: String) = AiActivationState.ACTIVATED
            },
            electronicScaleAdapter = MockScaleAdapter(),
            labelPrinterAdapter = MockPrinterAdapter(PrintType.LABEL),
            receiptPrinterAdapter = MockPrinterAdapter(PrintType.RECEIPT),
            gateway = fulfillment,
            aiCatalogSyncAdapter = AiCatalogSyncAdapter {
                // The sync time comes from the wall clock, so each call returns a different
                // timestamp while the other fields stay fixed.
                AiCatalogSyncResult(1, System.currentTimeMillis(), "MOCK", "Mock AI 映射已同步")
            },
            deviceDiagnosticsAdapter = DeviceDiagnosticsAdapter {
                // All four checks are hard-coded to PASS, so diagnostics succeed no matter what
                // hardware or permissions the device actually has.
                listOf(
                    DeviceCheckResult("相机权限", DeviceCheckStatus.PASS, "Mock 相机可用"),
                    DeviceCheckResult("AI 激活", DeviceCheckStatus.PASS, "Mock AI 已激活"),
                    DeviceCheckResult("称重串口", DeviceCheckStatus.PASS, "Mock 稳定重量 700g"),
                    DeviceCheckResult("标签打印机", DeviceCheckStatus.PASS, "Mock 打印机就绪")
                )
            },
            catalog = listOf(
                DeviceCatalogEntry("订单码扫描", DeviceIntegrationState.MOCK_READY, "Mock 返回演示履约码"),
                DeviceCatalogEntry("商品条码扫描", DeviceIntegrationState.MOCK_READY, "Mock 返回演示标品条码"),
                DeviceCatalogEntry("AI 商品识别", DeviceIntegrationState.MOCK_READY, "Mock 返回候选 SKU；真实 SDK 未接入"),
                DeviceCatalogEntry("电子秤", DeviceIntegrationState.MOCK_READY, "Mock 返回稳定重量；真实串口/USB/SDK 未接入"),
                DeviceCatalogEntry("标签打印", DeviceIntegrationState.MOCK_READY, "Mock 标记打印成功；真实标签打印 SDK 未接入"),
                DeviceCatalogEntry("小票打印", DeviceIntegrationState.MOCK_READY, "Mock 标记打印成功；飞鹅云或设备 SDK 未接入")
            )
        )
    }
}
