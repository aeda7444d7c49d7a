package com.gallalix.tv

import android.app.Activity
import android.app.DownloadManager
import android.app.Service
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The device's part of the start command, under Robolectric: launches the app from its launcher
 * intent, runs the services that it starts and stops, keeps a back stack of the activities that
 * it starts and keeps the main looper going in real time. run() takes the README's commands on
 * standard input; the tests drive the same calls. Surefire leaves it out (no Test in its name).
 */
@RunWith(RobolectricTestRunner::class)
class Device {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var clock = System.nanoTime()
    private var startId = 0
    private var downloads = 0L

    /** Intents that no activity of the app takes (the installer, system screens), in order. */
    val outside = ArrayList<Intent>()
    val front: Activity get() = stack.last().get()

    fun launch(): Device {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        pump()
        return this
    }

    /** Runs what is due on the main looper and does what Android would with what the app asked. */
    fun pump() {
        val main = shadowOf(Looper.getMainLooper())
        val now = System.nanoTime()
        main.idleFor(Duration.ofNanos(now - clock))
        clock = now
        val system = shadowOf(app)
        while (true) {
            system.nextStoppedService?.let { services.remove(it.component!!.className)?.destroy() }
                ?: system.nextStartedService?.let { start(it) }
                ?: system.nextStartedActivity?.let { open(it) }
                ?: stack.indexOfLast { it.get().isFinishing }.takeIf { it >= 0 }?.let { finish(it) }
                ?: download()
                ?: break
            main.idle()
        }
    }

    /** Pumps until [done] holds, failing after [seconds]. */
    fun waitFor(seconds: Long = 10, done: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (pump().let { !done() }) {
            check(System.nanoTime() < end) { "timed out; screen: ${screen()}" }
            Thread.sleep(20)
        }
    }

    fun view(name: String): View =
        front.findViewById(front.resources.getIdentifier(name, "id", front.packageName))
            ?: error("no view $name")

    fun click(name: String) = view(name).performClick().also { pump() }

    fun type(name: String, text: String) = (view(name) as EditText).setText(text).also { pump() }

    fun key(name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        val handled = front.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        front.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        // As a device does, a D-pad key that nothing took moves the focus.
        val direction = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        )[code]
        if (!handled && direction != null) front.currentFocus?.focusSearch(direction)?.requestFocus(direction)
        pump()
    }

    /** The visible texts of the front screen, top to bottom. */
    fun screen(): List<String> =
        if (stack.isEmpty()) emptyList() else ArrayList<String>().also { texts(front.window.decorView, it) }

    fun close() {
        while (stack.isNotEmpty()) stack.removeLast().pause().stop().destroy()
        services.values.forEach { it.destroy() }
        services.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    /** Fetches the next request enqueued in DownloadManager to its destination and tells the app. */
    private fun download(): Unit? {
        val dm = app.getSystemService(DownloadManager::class.java)
        val id = downloads
        val request = shadowOf(dm).getRequest(id) ?: return null
        downloads++
        val shadow = shadowOf(request)
        runCatching { URL(shadow.uri.toString()).openStream().use { File(shadow.destination.path!!).outputStream().use(it::copyTo) } }
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        return Unit
    }

    private fun start(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Service>
        services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
            .withIntent(intent).startCommand(0, ++startId)
    }

    private fun open(intent: Intent) {
        val info = intent.component?.let { runCatching { app.packageManager.getActivityInfo(it, 0) }.getOrNull() }
        if (info == null) {
            outside += intent
            println("intent: ${intent.toUri(0)}")
            // The person grants the permission on that screen.
            if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            return
        }
        val at = stack.indexOfLast { it.get().javaClass.name == info.name }
        val singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP ||
            intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
        if (at >= 0 && (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 || singleTop && at == stack.lastIndex)) {
            while (stack.size > at + 1) stack.removeLast().pause().stop().destroy()
            if (singleTop) {
                stack.last().newIntent(intent)
                return
            }
            stack.removeLast().pause().stop().destroy()
        }
        stack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup()
    }

    private fun finish(index: Int) {
        stack.removeAt(index).pause().stop().destroy()
        if (index == stack.size) stack.lastOrNull()?.restart()?.resume()
    }

    /** The start command: prints the front screen, toasts and the app's log as they change. */
    @Test
    fun run() {
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            input.put("quit")
        }
        launch()
        var shown = emptyList<String>()
        var toasts = 0
        var logs = 0
        while (true) {
            pump()
            screen().takeIf { it != shown }?.let { shown = it; println("screen:\n  " + it.joinToString("\n  ")) }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            ShadowLog.getLogs().drop(logs).forEach {
                logs++
                if (it.tag.startsWith("Gallalix")) println("log: ${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " ($t)" } ?: ""))
            }
            val words = (input.poll(50, TimeUnit.MILLISECONDS) ?: continue).trim().split(" ", limit = 3)
            try {
                when (words[0]) {
                    "quit" -> break
                    "click" -> click(words[1])
                    "type" -> type(words[1], words.getOrElse(2) { "" })
                    "key" -> key(words[1])
                    "back" -> key("BACK")
                    "" -> {}
                    else -> println("commands: click <id>, type <id> <text>, key <name>, back, quit")
                }
            } catch (e: Exception) {
                println("error: ${e.message}")
            }
        }
        close()
    }
}
