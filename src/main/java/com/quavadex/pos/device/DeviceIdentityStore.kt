/*
 * Keeps one device identity in private shared preferences. save validates the code and serial
 * before writing, and read rebuilds the identity, returning null unless both are stored.
 */
package com.quavadex.pos.device

import android.content.Context

class DeviceIdentityStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun read(): DeviceIdentity? {
        val code = preferences.getString(KEY_DEVICE_CODE, null)?.trim().orEmpty()
        val serial = preferences.getString(KEY_SERIAL_NUMBER, null)?.trim().orEmpty()
        // If the code or serial is blank after trimming, no identity is stored; warehouse fields
        // may be empty.
        if (code.isBlank() || serial.isBlank()) return null
        return DeviceIdentity(
            deviceCode = code,
            serialNumber = serial,
            warehouseId = preferences.getString(KEY_WAREHOUSE_ID, null)?.trim().orEmpty(),
            warehouseName = preferences.getString(KEY_WAREHOUSE_NAME, null)?.trim().orEmpty()
        )
    }

    fun save(
        deviceCode: String,
        serialNumber: String,
        warehouseId: String = "",
        warehouseName: String = ""
    ): DeviceIdentity {
        // Validation throws before any write, so rejected input leaves the stored values
        // unchanged; warehouse fields are only trimmed, not checked.
        val identity = DeviceIdentity.validate(deviceCode, serialNumber)
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // failed disk write is not reported to the caller.
        preferences.edit()
            .putString(KEY_DEVICE_CODE, identity.deviceCode)
            .putString(KEY_SERIAL_NUMBER, identity.serialNumber)
            .putString(KEY_WAREHOUSE_ID, warehouseId.trim())
            .putString(KEY_WAREHOUSE_NAME, warehouseName.trim())
            .apply()
        return identity
    }

    private companion object {
        const val PREFERENCES = "device_identity"
        const val KEY_DEVICE_CODE = "device_code"
        const val KEY_SERIAL_NUMBER = "serial_number"
        const val KEY_WAREHOUSE_ID = "warehouse_id"
        const val KEY_WAREHOUSE_NAME = "warehouse_name"
    }
}
