/*
 * Launches MainActivity for the device id in pos.android.id and replays the steps in pos.steps in
 * order on one screen, so each step acts on what the previous one left. It ends by settling,
 * printing the visible text and saving a PNG.
 */
package com.quavadex.pos

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's app command (not a test: surefire runs it only when named). MainActivity is launched
 * as the launcher intent would launch it, against the backend that pos.api.base.url names; then the
 * user's steps in pos.steps run, separated by ";": click:<text>, type:<hint>=<value>, scan:<code>,
 * wait:<ms>, show (prints the screen now). At the end the screen's visible text is printed and the
 * screen saved as PNG (pos.png, default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val screen = PosScreen.launch(System.getProperty("pos.android.id", "POS-DEMO-0001"))
        // Steps are trimmed and blanks are dropped, so a trailing semicolon or an unset property
        // runs no step.
        System.getProperty("pos.steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println(">> $step")
            // Only the first colon splits the step, so the argument can itself hold colons, as in
            // scan:ZXS:F:1:381526. A step without a colon gets an empty argument.
            val (verb, arg) = step.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // type splits its argument at the first =, and with no = it types an empty value. wait
            // sleeps the given milliseconds and then settles so the screen shows work started
            // meanwhile; a non-numeric value throws NumberFormatException. Any other verb stops
            // the run with an error naming the step.
            when (verb) {
                "click" -> screen.click(arg)
                "type" -> arg.split("=", limit = 2).let { screen.type(it[0], it.getOrElse(1) { "" }) }
                "scan" -> screen.scan(arg)
                "wait" -> Thread.sleep(arg.toLong()).also { screen.settle() }
                "show" -> println(screen.text())
                else -> error("unknown step $step")
            }
        }
        // Settling again lets the printed text and the PNG include work started by the last step.
        screen.settle()
        println("==== screen ====\n${screen.text()}\n================")
        screen.png(File(System.getProperty("pos.png", "target/screen.png")))
    }
}
