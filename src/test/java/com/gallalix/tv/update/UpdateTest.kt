/*
 * Drives the update check, download and install against a Python stub server run as a child
 * process. The app finds the stub through the gallalix.update.url system property, which is saved
 * before each test and restored or cleared after it. serve turns a version code into a name, so
 * the installed 27 reads as 0.2.7 and 30 as 0.3.0. One test covers a failed check, an up-to-date
 * answer and a newer version. The other downloads the file, compares its bytes, and follows the
 * install path through the install-permission prompt.
 */
package com.gallalix.tv.update

import android.content.Intent
import android.provider.Settings
import com.gallalix.tv.Device
import com.gallalix.tv.freePort
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The update jobs against stubs/update_server.py; the installed app is version code 27. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val device = Device()
    /**
     * A 2048-byte temp file that the stub serves as the APK; the downloaded copy must match it
     * byte for byte.
     */
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
    /**
     * One port serves both stubs in a test, so the first stub must exit before the second one
     * binds.
     */
    private val port = freePort()
    private var stub: Process? = null
    /**
     * Holds the property's earlier value, or null if it was unset.
     */
    private var before: String? = null

    @Before
    fun pointAtTheStub() {
        before = System.setProperty("gallalix.update.url", "http://127.0.0.1:$port/gallalix-tv.json")
    }

    @After
    fun stop() {
        device.close()
        stub?.destroy()
        before?.let { System.setProperty("gallalix.update.url", it) } ?: System.clearProperty("gallalix.update.url")
    }

    @Test
    fun checkShowsTheFailureUpToDateAndANewerVersion() {
        // No stub is running yet, so the first check fails.
        device.launch().waitFor { device.screen().any { it.startsWith("Falha ao verificar atualização: ") } }
        serve(27)
        device.click("btn_update")
        device.waitFor { "Você já tem a versão mais recente (0.2.7)" in device.screen() }
        stub!!.destroy()
        // Waiting for the exit frees the port before the next stub starts.
        stub!!.waitFor()
        serve(30)
        device.click("btn_update")
        device.waitFor { device.screen().containsAll(listOf("Versão 0.3.0 disponível", "Correções do player")) }
        device.key("BACK")
        // After BACK, the newer-version notice must be gone from the screen.
        assertTrue(device.screen().none { it.startsWith("Versão 0.3.0") })
    }

    @Test
    fun downloadThenInstallAskingForThePermissionFirst() {
        serve(30)
        device.launch().waitFor { "Versão 0.3.0 disponível" in device.screen() }
        device.click("btn_update")
        device.waitFor { "Versão 0.3.0 baixada, pronta para instalar" in device.screen() }
        val app = RuntimeEnvironment.getApplication()
        // The download lands under updates/ in the external files dir, named after the version
        // name.
        val file = File(app.getExternalFilesDir(null), "updates/gallalix-tv-0.3.0.apk")
        assertArrayEquals(apk.readBytes(), file.readBytes())

        // With installs not allowed, the click shows a toast and opens this package's
        // unknown-sources settings instead of installing.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        device.click("btn_update")
        assertEquals("Permita que o Gallalix TV instale apps e tente de novo", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, device.outside.last().action)
        assertEquals("package:com.gallalix.tv", device.outside.last().dataString)

        // A second click, with no change to the setting, sends the install intent with the APK
        // type and a file-provider content URI.
        device.click("btn_update")
        val installer = device.outside.last()
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.gallalix.tv.fileprovider/updates/gallalix-tv-0.3.0.apk", installer.dataString)
    }

    /** Starts the stub with a manifest of that version code and waits until it listens. */
    private fun serve(code: Int) {
        // The version name uses code / 10 and code % 10, so 30 gives 0.3.0; this split only fits
        // two-digit codes.
        stub = ProcessBuilder(
            "python3", "stubs/update_server.py", "--port", "$port", "--version-name", "0.${code / 10}.${code % 10}",
            "--version-code", "$code", "--notes", "Correções do player", "--apk", apk.path,
        ).redirectErrorStream(true).start()
        // Blocks until the stub prints its first line, used as the sign that it is listening;
        // stderr is merged, so an error line also unblocks it.
        stub!!.inputStream.bufferedReader().readLine()
    }
}
