/*
 * Binds this POS terminal to the backend and builds the runtime device adapters from the saved
 * binding. Each bind path builds a DeviceBindingClient over the credential store and calls bind.
 * It then saves an identity, together with the server's warehouse id, in DeviceIdentityStore.
 * Later lookups use that store first and the BuildConfig values second. create needs one of those
 * identities to exist, so a bind or a built-in identity must come first; it then layers backend
 * gateways and reporters over the HPRT adapters.
 */
package com.quavadex.pos.device

import android.content.Context
import android.provider.Settings
import com.quavadex.pos.BuildConfig
import com.quavadex.pos.domain.DeviceCatalogEntry
import com.quavadex.pos.domain.DeviceIntegrationState
import java.util.Locale

object PosRuntimeAdapters {
    /**
     * True whenever the credential store returns any non-null value; the value itself is not
     * checked.
     */
    fun hasDeviceCredential(context: Context): Boolean = DeviceCredentialStore(context).read() != null

    /**
     * Needs both a stored credential and an identity, which may come from the store or from
     * BuildConfig; the warehouse id is not part of this check.
     */
    fun isDeviceReady(context: Context): Boolean =
        hasDeviceCredential(context) && configuredIdentity(context) != null

    /**
     * The identity is validated before any network call and saved only after bind returns, so a
     * bind that throws leaves the stored identity unchanged.
     */
    fun bindDevice(context: Context, deviceCode: String, serialNumber: String, bindingCode: String): DeviceBindingResult {
        val identityStore = DeviceIdentityStore(context)
        val identity = DeviceIdentity.validate(deviceCode, serialNumber)
        val credentials = DeviceCredentialStore(context)
        val api = DeviceBindingClient(
            baseUrl = BuildConfig.POS_API_BASE_URL,
            deviceCode = identity.deviceCode,
            serialNumber = identity.serialNumber,
            credentialStore = credentials,
        )
        val result = api.bind(bindingCode)
        // Stores the caller's validated device code and serial, paired with the warehouse id from
        // the server result.
        identityStore.save(identity.deviceCode, identity.serialNumber, result.warehouseId)
        return result
    }

    /**
     * 机身序列号：取 ANDROID_ID，去掉首尾空白并转大写；读不到时返回空串。
     */
    fun machineSerial(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()?.uppercase(Locale.ROOT) ?: ""

    /** 一键绑定：只用本机序列号绑定，设备编码由服务器返回 */
    fun bindBySerial(context: Context): DeviceBindingResult {
        val serial = machineSerial(context)
        // This path rejects a blank serial up front with IllegalArgumentException, before any
        // client is built.
        require(serial.isNotBlank()) { "无法读取本机识别码" }
        val credentials = DeviceCredentialStore(context)
        val api = DeviceBindingClient(
            baseUrl = BuildConfig.POS_API_BASE_URL,
            deviceCode = "",
            serialNumber = serial,
            credentialStore = credentials,
        )
        val result = api.bind("")
        // Saves the device code returned by the server with the serial read from this device.
        persistBoundIdentity(context, result, serial)
        return result
    }

    /** 用绑定码绑定本机序列号，设备编码由服务器返回 */
    fun bindByBindingCode(context: Context, bindingCode: String): DeviceBindingResult {
        val serial = machineSerial(context)
        val credentials = DeviceCredentialStore(context)
        val api = DeviceBindingClient(
            baseUrl = BuildConfig.POS_API_BASE_URL,
            deviceCode = "",
            serialNumber = serial,
            credentialStore = credentials,
        )
        val result = api.bind(bindingCode)
        persistBoundIdentity(context, result, serial)
        return result
    }

    /**
     * Shared by both serial-only paths: device code and warehouse come from the server result, and
     * the serial comes from this device.
     */
    private fun persistBoundIdentity(context: Context, result: DeviceBindingResult, serial: String) {
        DeviceIdentityStore(context).save(
            deviceCode = result.deviceCode,
            serialNumber = serial,
            warehouseId = result.warehouseId,
        )
    }

    /** 已保存的设备身份，没有则用内置身份；都没有返回 null（即未绑定） */
    fun configuredIdentity(context: Context): DeviceIdentity? =
        DeviceIdentityStore(context).read() ?: buildIdentityOrNull()

    /**
     * Throws IllegalStateException when neither a stored nor a built-in identity exists, and
     * create relies on it; check configuredIdentity first to avoid the throw.
     */
    private fun deviceIdentity(context: Context): DeviceIdentity =
        checkNotNull(configuredIdentity(context)) { "" }

    /**
     * Both BuildConfig values must be non-blank after trimming; if either is blank, null is
     * returned without calling validate.
     */
    private fun buildIdentityOrNull(): DeviceIdentity? {
        val code = BuildConfig.POS_DEVICE_ID.trim()
        val serial = BuildConfig.POS_DEVICE_SERIAL.trim()
        if (code.isBlank() || serial.isBlank()) return null
        return DeviceIdentity.validate(code, serial)
    }

    /**
     * Resolves the warehouse in order: the non-blank stored value, then the trimmed BuildConfig
     * value, then the literal fallback. For example, a stored value of spaces and a blank
     * BuildConfig value both fall through to warehouse-central-001.
     */
    fun warehouseId(context: Context): String {
        val identityWarehouse = DeviceIdentityStore(context).read()?.warehouseId?.takeIf { it.isNotBlank() }
        return identityWarehouse ?: BuildConfig.POS_WAREHOUSE_ID.trim().takeIf { it.isNotBlank() }
            ?: "warehouse-central-001"
    }

    /**
     * Fails through deviceIdentity when no identity exists. The fulfillment transport sends the
     * account session's access token under Bearer, while both reporters use the device credential.
     * Each token is passed as a lambda, so it is read when the transport invokes it rather than at
     * create time.
     */
    fun create(context: Context): PosDeviceAdapters {
        val credentials = DeviceCredentialStore(context)
        val sessions = PosAccountSessionStore(context)
        val id = deviceIdentity(context)
        val transport = HttpUrlConnectionTransport(
            baseUrl = BuildConfig.POS_API_BASE_URL,
            deviceCredential = { sessions.accessToken().orEmpty() },
            authorizationScheme = "Bearer",
        )
        val fulfillmentGateway = BackendFulfillmentGateway(id.deviceCode, transport)
        // The same fulfillment gateway is handed to the HPRT adapters and set again as gateway
        // through copy, so both use one instance.
        val base = HprtDeviceAdapters.create(
            context = context.applicationContext,
            serialPort = ScalePortStore(context.applicationContext).read().orEmpty(),
            aiCatalog = BuildConfig.POS_HPRT_AI_CATALOG,
            minimumAiConfidence = BuildConfig.POS_HPRT_AI_MIN_CONFIDENCE,
            backendGateway = fulfillmentGateway,
        )
        val deviceRuntime = HttpUrlConnectionTransport(
            baseUrl = BuildConfig.POS_API_BASE_URL,
            deviceCredential = { credentials.read().orEmpty() },
        )
        // copy keeps the other HPRT adapters and appends one catalog entry for the backend gateway
        // to the HPRT catalog.
        return base.copy(
            gateway = fulfillmentGateway,
            deviceRuntimeReporter = BackendDeviceRuntimeReporter(deviceRuntime, ""),
            printTaskReporter = BackendPrintTaskReporter(
                HttpUrlConnectionTransport(
                    baseUrl = BuildConfig.POS_API_BASE_URL,
                    deviceCredential = { credentials.read().orEmpty() },
                ),
            ),
            catalog = base.catalog + DeviceCatalogEntry(
                capability = "Backend fulfillment gateway",
                state = DeviceIntegrationState.REAL_SDK_NOT_CONNECTED,
                note = "Uses real backend APIs; scanner, scale, AI and printers still require verified device adapters",
            ),
        )
    }
}
