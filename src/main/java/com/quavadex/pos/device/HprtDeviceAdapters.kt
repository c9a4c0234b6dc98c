/*
 * Builds the device adapter set for HPRT hardware by starting from the mock adapters and replacing
 * the AI, scale, label, receipt and diagnostics adapters with HPRT ones. One catalog store, one AI
 * adapter and one label printer adapter are created here and handed to several consumers. As a
 * result, the recognition, learning, sync and diagnostic paths share one catalog, and the receipt
 * and label paths share one printer.
 */
package com.quavadex.pos.device

import android.content.Context

import com.quavadex.pos.domain.DeviceCatalogEntry
import com.quavadex.pos.domain.DeviceIntegrationState

object HprtDeviceAdapters {
    /**
     * serialPort is used by the scale adapter and is also shown in the scale catalog note;
     * minimumAiConfidence goes only to the recognition adapter.
     */
    fun create(
        context: Context,
        serialPort: String,
        aiCatalog: String,
        minimumAiConfidence: Int,
        backendGateway: FulfillmentGateway? = null,
    ): PosDeviceAdapters {
        val mock = MockAdapters.create()
        // The parsed catalog text seeds a single store, and every adapter below that takes a
        // catalog gets this same instance.
        val catalog = HprtAiCatalogStore(HprtAiCatalogParser.parse(aiCatalog))
        val scale = HprtScaleAdapter(context, serialPort)
        val ai = HprtAiRecognitionAdapter(context, catalog, minimumAiConfidence)
        // This instance is also passed to the receipt adapter and to diagnostics, so all printing
        // goes through its one lock.
        val labelPrinter = HprtLabelPrinterAdapter(context = context)
        // 有后端网关时 AI 类别映射随后端同步，否则只用本地映射
        val aiCatalogSync = if (backendGateway != null) {
            // The backend variant gets the same gateway that replaces the mock gateway in the
            // returned set.
            BackendHprtAiCatalogSyncAdapter(backendGateway, catalog)
        } else {
            LocalHprtAiCatalogSyncAdapter(catalog)
        }
        // 去掉 Mock 目录中的 AI / 秤 / 打印条目，换成下面的汉印条目
        val nonLegacyCatalog = mock.catalog.filterNot { entry ->
            entry.capability.contains("AI") ||
                entry.capability.contains("秤") ||
                entry.capability.contains("打印")
        }
        // Adapters not overridden here stay as the mock ones. With no backend gateway, the mock
        // gateway is kept.
        return mock.copy(
            gateway = backendGateway ?: mock.gateway,
            aiRecognitionAdapter = ai,
            aiLearningAdapter = RefreshingHprtAiLearningAdapter(ai, aiCatalogSync, catalog),
            aiActivationAdapter = ai,
            electronicScaleAdapter = scale,
            labelPrinterAdapter = labelPrinter,
            receiptPrinterAdapter = HprtReceiptPrinterAdapter(labelPrinter),
            deviceDiagnosticsAdapter = HprtDeviceDiagnosticsAdapter(
                context = context,
                ai = ai,
                scale = scale,
                printer = labelPrinter,
                catalogStore = catalog,
            ),
            aiCatalogSyncAdapter = aiCatalogSync,
            catalog = nonLegacyCatalog + listOf(
                DeviceCatalogEntry(
                    capability = "AI 商品识别",
                    state = DeviceIntegrationState.REAL_SDK_CODE_READY_AWAITING_DEVICE,
                    note = "汉印 HPRTSmart_v2.002 已接入，待 C-L9A 实机验证",
                ),
                DeviceCatalogEntry(
                    capability = "电子秤",
                    state = DeviceIntegrationState.REAL_SDK_CODE_READY_AWAITING_DEVICE,
                    note = "汉印 Scale&Print V2.020，串口 $serialPort（实机联调工具可自动探测修正）",
                ),
                DeviceCatalogEntry(
                    capability = "标签打印",
                    state = DeviceIntegrationState.REAL_SDK_CODE_READY_AWAITING_DEVICE,
                    note = "汉印 203 DPI / 56mm 位图打印已接入，待实机走纸验证",
                ),
                DeviceCatalogEntry(
                    capability = "小票打印",
                    state = DeviceIntegrationState.REAL_SDK_CODE_READY_AWAITING_DEVICE,
                    note = "小票经 56mm 标签机以长标签出纸，待实机走纸验证",
                ),
            ),
        )
    }
}
