/*
 * Drives the launched app from outside, as a user and the host would. `launch` writes the
 * ANDROID_ID, resolves the launcher activity, builds it through Robolectric, answers a pending
 * CAMERA request and settles. Every action that can start work (`click`, `scan`) ends in `settle`,
 * which alternates idling the main looper with checking for live "Thread-" workers, and `until`
 * repeats settling while polling a condition. Views are searched in the showing dialog if there is
 * one, otherwise in the activity window, while `text()` joins both. The companion keeps the one
 * running `PosBackendStub`, and `signedIn` chains a fresh backend, launch, binding and login.
 */
package com.quavadex.pos

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.PosBackendStub
import java.io.File
import java.time.Duration
import java.net.URI
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives MainActivity the way a user and the host would: launched by the launcher intent, CAMERA
 * granted when asked, an ANDROID_ID for the device; taps by visible text, types by hint, scans as a
 * keyboard-wedge scanner does. Used by the app command (AppStart) and the tests.
 */
class PosScreen(val activity: MainActivity) {

    /**
     * Lets the app's worker threads (plain `Thread`s, named "Thread-N") finish and their results reach
     * the UI thread, running due and delayed main-looper tasks meanwhile.
     */
    fun settle(millis: Long = 30_000) {
        // Deadline in nanoseconds: the default 30_000 ms becomes 30_000_000_000 ns past now.
        val end = System.nanoTime() + millis * 1_000_000
        var quietRounds = 0
        // Stops after four quiet rounds in a row or at the deadline; passing the deadline does not
        // throw, so callers see whatever state was reached.
        while (quietRounds < 4 && System.nanoTime() < end) {
            // Runs the main-looper tasks due within the next 50 ms of looper time, so posted and
            // delayed callbacks fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Any live thread whose name starts with "Thread-", the default name of an unnamed
            // `Thread`, resets the count to zero, whether or not the app started it.
            quietRounds = if (Thread.getAllStackTraces().keys.any { it.isAlive && it.name.startsWith("Thread-") }) 0 else quietRounds + 1
            // Real sleep gives worker threads wall-clock time to run, since `idleFor` only moves
            // the looper clock.
            Thread.sleep(20)
        }
    }

    /** Settles until [done]: network, scale and printer work can outlast one quiet settle. */
    fun until(what: String = "", done: () -> Boolean): PosScreen {
        // Up to 100 tries, each a 100 ms sleep plus a settle of up to 30 s.
        repeat(100) {
            // Checked before the first settle, so an already-true condition returns at once.
            if (done()) return this
            Thread.sleep(100)
            settle()
        }
        // Throws IllegalStateException carrying the current screen text for diagnosis.
        error("not reached $what on screen:\n${text()}")
    }

    /** Settles until [text] shows. */
    fun until(text: String): PosScreen = until("'$text'") { text().contains(text) }

    /** The dialog in front, if one shows. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * A showing dialog takes the place of the activity as the search root, so `click`, `type` and
     * `scan` act only on the window in front.
     */
    private fun root(): View = dialog()?.window?.decorView ?: activity.window.decorView

    private fun views(root: View = root()): List<View> = buildList {
        // `isShown` is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!root.isShown) return@buildList
        add(root)
        // Depth-first, parents before children; this order decides which view `firstOrNull` picks
        // in `click` and `type`.
        if (root is ViewGroup) (0 until root.childCount).forEach { addAll(views(root.getChildAt(it))) }
    }

    /** The visible text, one view a line. */
    fun text(): String = (views(activity.window.decorView) + (dialog()?.let { views(it.window!!.decorView) } ?: emptyList()))
        .filterIsInstance<TextView>()
        .map { if (it is EditText) "[${it.hint ?: ""}: ${it.text}]" else it.text.toString() }
        .filter { it.isNotBlank() }
        .joinToString("\n")

    fun click(text: String): PosScreen {
        val all = views().filterIsInstance<TextView>()
        // An exact text match wins over a substring match, e.g. "登录" picks a view reading exactly
        // that before one that only contains it.
        val target = all.firstOrNull { it.text.toString() == text } ?: all.firstOrNull { it.text.toString().contains(text) }
            ?: error("no view with text '$text' on screen:\n${text()}")
        var clickable: View = target
        // Labels often sit inside clickable rows, so this climbs to the nearest ancestor with a
        // click listener; with none it ends at the outermost View, where `performClick` has no
        // listener to run.
        while (!clickable.hasOnClickListeners() && clickable.parent is View) clickable = clickable.parent as View
        clickable.performClick()
        settle()
        return this
    }

    fun type(hint: String, value: String): PosScreen {
        // The hint need only contain the given text; the first match in tree order is used.
        val input = views().filterIsInstance<EditText>().firstOrNull { it.hint?.toString()?.contains(hint) == true }
            ?: error("no input with hint '$hint' on screen:\n${text()}")
        // No settle follows, so any work the text change starts runs at the next settle.
        input.setText(value)
        return this
    }

    /** A keyboard-wedge scanner: the code's keys, then Enter, into the window in front. */
    fun scan(code: String): PosScreen {
        // Every character of the code must be one the virtual-keyboard map can type; `getEvents`
        // turns each into its down/up key events.
        val keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
        // Enter goes last, as a keyboard-wedge scanner ends each code.
        val events = keys.getEvents(code.toCharArray()).toList() + listOf(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER), KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        // The front window is captured once, so all keys of one scan go to the same window even if
        // a dialog opens midway.
        val front = dialog()
        events.forEach { if (front != null) front.dispatchKeyEvent(it) else activity.dispatchKeyEvent(it) }
        settle()
        return this
    }

    /** Saves the screen, and the dialog in front as a second file, as PNG. */
    fun png(file: File) {
        file.absoluteFile.parentFile.mkdirs()
        save(activity.window.decorView, file)
        // "shot.png" gives "shot-dialog.png"; a path without ".png" just gets "-dialog.png"
        // appended.
        dialog()?.let { save(it.window!!.decorView, File(file.path.removeSuffix(".png") + "-dialog.png")) }
    }

    private fun save(view: View, file: File) {
        // Width and height are raised to at least 1 because `createBitmap` rejects zero, as for a
        // view not yet laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** Launches MainActivity as the launcher intent would and does the host's part. */
        fun launch(androidId: String = "POS-TEST-0001"): PosScreen {
            val app = RuntimeEnvironment.getApplication()
            // Written before the activity is built so the app reads this ID at startup.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // `single()` throws unless the package has exactly one launcher activity.
            val launcher = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(app, launcher.name))
            val activity = controller.setup().get()
            // Runs after `setup()`, since the app asks for the permission during startup; a
            // request made later is not answered here.
            grantCameraWhenAsked(activity)
            return PosScreen(activity).apply { settle() }
        }

        private fun grantCameraWhenAsked(activity: Activity) {
            // Only the most recent request is looked at; with none, nothing is granted.
            val request = shadowOf(activity).lastRequestedPermission ?: return
            if (Manifest.permission.CAMERA !in request.requestedPermissions) return
            shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
            // Every permission in that request is reported granted, not only CAMERA.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }

        /** A serial the backend stand-in's data lists, so 一键绑定 binds it. */
        const val SEED_SERIAL = "5F3A9C2E7B1D4A68"

        /** On a fresh backend: launched, bound by this device's serial and signed in as cashier01. */
        fun signedIn(): PosScreen {
            // The backend starts before launch so the app's first calls reach the seeded data.
            freshBackend()
            return launch(SEED_SERIAL).click("一键绑定").until("收银员账号").type("收银员账号", "cashier01").type("密码", "xianfeng01")
                .click("登录").until("当班")
        }

        /**
         * The running stub, shared by all calls in this process; kept so the next `freshBackend`
         * can stop it and free its port.
         */
        private var backend: PosBackendStub? = null

        /** A fresh backend stand-in, from its seed, on the port that pos.api.base.url names. */
        fun freshBackend(): PosBackendStub {
            backend?.stop()
            // `URI.port` is -1 when the URL names no explicit port.
            val port = URI(BuildConfig.POS_API_BASE_URL).port
            return PosBackendStub().start(port).also { backend = it }
        }
    }
}
