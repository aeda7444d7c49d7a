/*
 * Runs the video player against a loopback HTTP server that serves a fixed HLS playlist set and
 * records the path and headers of each request. Before each test, start points the app's server at
 * a fresh port, issues a session cookie directly so /play is accepted without pairing, and waits
 * for the service to report that port. Each test posts /play through the play helper and then
 * presses remote keys. It checks on-screen text, toasts, views, and the audio-effect fields that
 * the front PlayerActivity holds. The device and the stream server are stopped after every test.
 */
package com.gallalix.tv.player

import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.view.ViewGroup
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.gallalix.tv.Device
import com.gallalix.tv.GallalixServerService
import com.gallalix.tv.freePort
import com.gallalix.tv.http
import com.gallalix.tv.server.AuthManager
import com.gallalix.tv.ui.MainActivity
import com.gallalix.tv.util.SettingsStore
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The player's jobs: /play from the phone, an HLS stream served here on loopback, remote keys. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val device = Device()
    /**
     * The server's handler thread appends while the test thread reads, so a copy-on-write list is
     * used; entries keep arrival order, so first() is the first request.
     */
    private val requests = CopyOnWriteArrayList<Pair<String, Headers>>()
    /**
     * Port 0 lets the system pick a free port; streamUrl reads back the port it actually bound.
     */
    private val stream = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val streamUrl get() = "http://127.0.0.1:${stream.address.port}"
    private var port = 0
    /**
     * Holds a full Cookie header value, "gallalix_session=<token>", set in start.
     */
    private lateinit var cookie: String

    @Before
    fun start() {
        // Paths missing from PLAYLISTS get a 404, and the length -1 tells HttpServer to send no
        // body.
        stream.createContext("/") { exchange ->
            requests += exchange.requestURI.path to exchange.requestHeaders
            val body = PLAYLISTS[exchange.requestURI.path]?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        stream.start()
        val app = RuntimeEnvironment.getApplication()
        port = freePort()
        // The port is stored before launch so the service binds there; the wait at the end of
        // start confirms it did before any /play is sent.
        SettingsStore.setPort(app, port)
        // Issuing the token directly skips pairing while still passing the server's cookie check.
        cookie = "gallalix_session=" + AuthManager(app).issueToken()
        device.launch().waitFor { GallalixServerService.port.value == port }
    }

    @After
    fun stop() {
        device.close()
        stream.stop(0)
    }

    @Test
    fun playOpensTheStreamWithThePhonesHeaders() {
        // The referer, user agent and extra headers come from the phone's request and must reach
        // the stream server unchanged.
        play("""{"url":"$streamUrl/master.m3u8","title":"Jogo","referer":"http://site/",""" +
            """"user_agent":"Celular/1","headers":{"X-Token":"abc"}}""")
        // The first request recorded must be the master playlist, fetched with all three headers.
        device.waitFor { requests.isNotEmpty() }
        val (path, headers) = requests.first()
        assertEquals("/master.m3u8", path)
        assertEquals("Celular/1", headers.getFirst("User-Agent"))
        assertEquals("http://site/", headers.getFirst("Referer"))
        assertEquals("abc", headers.getFirst("X-Token"))
        assertTrue(device.screen().containsAll(listOf("Jogo", "Carregando…")))
    }

    @Test
    fun infoAndTrackPickerListTheStreamAndTheAspectModeIsKept() {
        play("""{"url":"$streamUrl/master.m3u8","title":"Jogo"}""")
        // The first INFO opens the info panel and the second one closes it. Resolution reads as
        // unknown here.
        device.key("INFO")
        assertTrue(device.screen().containsAll(listOf("Título: Jogo", "Servidor: 127.0.0.1", "Resolução: desconhecido")))
        device.key("INFO")
        device.key("MENU")
        // Audio names appear only after the master playlist is parsed, so the test waits for them;
        // ● marks the current choice and ○ the others.
        device.waitFor { device.screen().any { it.endsWith(" English") } }
        assertTrue(device.screen().containsAll(listOf("● Desligadas", "○ Legendas PT", "● Ajustar", "○ Esticar", "○ Ampliar")))
        assertTrue(device.screen().any { it.endsWith(" Português") })

        device.key("DPAD_DOWN")
        (device.view("track_picture_list") as ViewGroup).getChildAt(2).performClick()
        // Lets the click's effects run before the screen is read.
        device.pump()
        assertTrue("● Ampliar" in device.screen())
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, (device.view("player_view") as PlayerView).resizeMode)
        // Two BACK presses close the picker and then the player. A new /play without a title must
        // open in zoom again, so the mode is kept between sessions.
        device.key("BACK")
        device.key("BACK")
        assertTrue(device.front is MainActivity)
        play("""{"url":"$streamUrl/master.m3u8"}""")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, (device.view("player_view") as PlayerView).resizeMode)
    }

    @Test
    fun gainAndVoiceModeChangeTheEffectsAndComeBack() {
        play("""{"url":"$streamUrl/master.m3u8"}""")
        // One press from zero gives 300 mB (+3 dB, checked later), so five presses ending at +12.0
        // dB show that the gain stops at that top.
        repeat(5) { device.key("DPAD_RIGHT") }
        assertEquals("Volume extra: +12.0 dB", ShadowToast.getTextOfLatestToast())
        // LoudnessEnhancer's target gain is in millibels: 12.0 dB is 1200.
        assertEquals(1200f, effect<LoudnessEnhancer>().targetGain)
        repeat(5) { device.key("DPAD_LEFT") }
        assertEquals("Volume extra: +0.0 dB", ShadowToast.getTextOfLatestToast())
        // Back at +0.0 dB, the enhancer is turned off rather than left on with zero gain.
        assertFalse(effect<LoudnessEnhancer>().enabled)
        device.key("DPAD_RIGHT")
        device.key("DPAD_DOWN")
        // DPAD_DOWN toggles voice mode, which turns the Equalizer on.
        assertEquals("Modo voz ligado", ShadowToast.getTextOfLatestToast())
        assertTrue(effect<Equalizer>().enabled)

        device.key("BACK")
        // After reopening, the +3 dB gain (300 mB) and voice mode are both restored.
        play("""{"url":"$streamUrl/master.m3u8"}""")
        assertEquals(300f, effect<LoudnessEnhancer>().targetGain)
        assertTrue(effect<LoudnessEnhancer>().enabled)
        assertTrue(effect<Equalizer>().enabled)
        device.key("DPAD_DOWN")
        assertEquals("Modo voz desligado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailingStreamReconnects() {
        // The stream server answers 404 for this path, so playback fails.
        play("""{"url":"$streamUrl/missing.m3u8"}""")
        device.waitFor(30) { device.screen().any { it.startsWith("Reconectando…\nTentativa 1 de 3") } }
        val before = requests.size
        // A new request after the retry banner shows that the retry really reached the stream
        // server.
        device.waitFor(30) { requests.size > before }
    }

    private fun play(body: String) {
        // A 200 from /play is required, and then the player must come to the front.
        assertEquals(200, http(port, "POST", "/play", body, cookie).code)
        device.waitFor { device.front is PlayerActivity }
    }

    /** The effect that the front player holds on its audio session. */
    private inline fun <reified T> effect(): T =
        PlayerActivity::class.java.declaredFields.first { it.type == T::class.java }
            .apply { isAccessible = true }.get(device.front) as T

    private companion object {
        const val MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nsegment.ts\n#EXT-X-ENDLIST\n"
        /**
         * Keyed by request path. The master playlist offers Portuguese (default) and English
         * audio, one subtitle track, and one 720p variant; every rendition reuses MEDIA.
         */
        val PLAYLISTS = mapOf(
            "/master.m3u8" to """
                #EXTM3U
                #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="Português",LANGUAGE="pt",DEFAULT=YES,AUTOSELECT=YES,URI="pt.m3u8"
                #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="English",LANGUAGE="en",URI="en.m3u8"
                #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="sub",NAME="Legendas PT",LANGUAGE="pt",URI="pt.m3u8"
                #EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720,CODECS="avc1.64001f,mp4a.40.2",AUDIO="aud",SUBTITLES="sub"
                video.m3u8
            """.trimIndent() + "\n",
            "/video.m3u8" to MEDIA,
            "/pt.m3u8" to MEDIA,
            "/en.m3u8" to MEDIA,
        )
    }
}
