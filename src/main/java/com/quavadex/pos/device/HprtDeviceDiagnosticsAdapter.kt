/*
 * Runs one pass of hardware checks and returns the results in a fixed order: camera permission, AI
 * activation, scale, label printer, then the AI category mapping count. The AI check runs only
 * when camera permission is granted. Otherwise a FAIL result takes its place, so the list always
 * has five entries.
 */
package com.quavadex.pos.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.quavadex.pos.domain.DeviceCheckResult
import com.quavadex.pos.domain.DeviceCheckStatus

class HprtDeviceDiagnosticsAdapter(
    private val context: Context,
    private val ai: HprtAiRecognitionAdapter,
    private val scale: HprtScaleAdapter,
    private val printer: HprtLabelPrinterAdapter,
    private val catalogStore: HprtAiCatalogStore,
) : DeviceDiagnosticsAdapter {
    override fun runChecks(): List<DeviceCheckResult> {
        // Permission is checked on every call, so granting it later lets the next run perform the
        // AI diagnosis.
        val cameraReady = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        return listOf(
            DeviceCheckResult(
                capability = "相机权限",
                status = if (cameraReady) DeviceCheckStatus.PASS else DeviceCheckStatus.FAIL,
                message = if (cameraReady) "相机权限已授予" else "请先授予相机权限",
            ),
            if (cameraReady) {
                ai.diagnose()
            } else {
                DeviceCheckResult("AI 激活", DeviceCheckStatus.FAIL, "相机权限缺失，未执行 AI 初始化")
            },
            scale.diagnose(),
            printer.diagnose(),
            DeviceCheckResult(
                capability = "AI 类别映射",
                status = if (catalogStore.snapshot().isNotEmpty()) DeviceCheckStatus.PASS else DeviceCheckStatus.WARNING,
                message = "当前已加载 ${catalogStore.snapshot().size} 个类别映射",
            ),
        )
    }
}
