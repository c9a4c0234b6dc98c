package com.quavadex.pos.domain

/** 打印任务状态。 */
enum class PrintStatus {
    /** 已入队，尚未真正出纸 */
    QUEUED,
    /** 确认出纸成功 */
    PRINTED,
    /** 打印失败 */
    FAILED,
    /** 真实 SDK 未接入占位，不算打印成功 */
    REAL_SDK_NOT_CONNECTED,
}
