package com.gallalix.tv

import android.widget.EditText
import android.widget.TextView
import com.gallalix.tv.player.PlayerActivity
import com.gallalix.tv.server.PairingState
import com.gallalix.tv.ui.MainActivity
import com.gallalix.tv.ui.SettingsActivity
import com.gallalix.tv.util.NetworkUtils
import com.gallalix.tv.util.SettingsStore
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The home screen's jobs, run as the start command runs them: the phone's side over loopback HTTP. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val device = Device()
    private var port = 0

    @Before
    fun start() {
        port = freePort()
        SettingsStore.setPort(RuntimeEnvironment.getApplication(), port)
        device.launch().waitFor { GallalixServerService.port.value == port }
    }

    @After
    fun stop() {
        device.close()
        PairingState.clear()
    }

    @Test
    fun startShowsVersionAndAddressAndTheServerAnswers() {
        val address = NetworkUtils.getLocalIp()?.let { "Servidor em http://$it:$port" } ?: "Sem endereço de rede"
        assertTrue(device.screen().containsAll(listOf("Versão 0.2.7", address, "Aguardando pareamento…")))
        val ping = JSONObject(http(port, "GET", "/ping").body)
        assertEquals("0.2.7", ping.getString("version"))
        assertEquals(port, ping.getInt("port"))
        assertFalse(ping.getBoolean("paired"))
        assertTrue(http(port, "GET", "/").body.contains("não pareado"))
        val preflight = http(port, "OPTIONS", "/play")
        assertEquals(204, preflight.code)
        assertEquals("*", preflight.header("Access-Control-Allow-Origin"))
        assertEquals("GET, POST, OPTIONS", preflight.header("Access-Control-Allow-Methods"))
        assertEquals(404, http(port, "GET", "/nothing").code)
    }

    @Test
    fun pairingByCode() {
        assertEquals(400, http(port, "POST", "/verify-code", "other=1", type = FORM).code)
        val challenge = http(port, "POST", "/code").body
        device.waitFor { "Digite este código no celular" in device.screen() }
        val otp = (device.view("tv_otp") as TextView).text.toString()
        assertTrue(otp.matches(Regex("\\d{4}")))
        val wrong = if (otp == "0000") "0001" else "0000"
        assertEquals(401, http(port, "POST", "/verify-code", "code=" + sha256(wrong + challenge), type = FORM).code)

        val reply = http(port, "POST", "/verify-code", "code=" + sha256(otp + challenge), type = FORM)
        assertEquals(302, reply.code)
        assertTrue(reply.cookie!!.startsWith("gallalix_session="))
        device.waitFor { "Pareado ✓" in device.screen() && otp !in device.screen() }
        assertFalse("Aguardando pareamento…" in device.screen())
    }

    @Test
    fun pairingByApproval() {
        val first = CompletableFuture.supplyAsync { http(port, "POST", "/pair-request", """{"device_name":"Celular da Ana"}""") }
        device.waitFor { "Celular da Ana quer se conectar a esta TV" in device.screen() }
        assertEquals(429, http(port, "POST", "/pair-request", "{}").code)
        device.click("btn_pair_accept")
        val accepted = first.get(10, TimeUnit.SECONDS)
        assertEquals(200, accepted.code)
        assertTrue(JSONObject(accepted.body).getBoolean("paired"))
        assertNotNull(accepted.cookie)
        device.waitFor { "Pareado ✓" in device.screen() && "Pedido de pareamento" !in device.screen() }

        val second = CompletableFuture.supplyAsync { http(port, "POST", "/pair-request", "{}") }
        device.waitFor { "Dispositivo desconhecido quer se conectar a esta TV" in device.screen() }
        device.click("btn_pair_deny")
        assertEquals(403, second.get(10, TimeUnit.SECONDS).code)
    }

    @Test
    fun playNeedsTheSessionAndAJsonBodyWithAUrl() {
        val play = """{"url":"http://127.0.0.1:9/live.m3u8","title":"Jogo","referer":"http://site/",""" +
            """"user_agent":"Celular/1","headers":{"X-Token":"abc"}}"""
        assertEquals(401, http(port, "POST", "/play", play).code)
        val cookie = pair()
        assertEquals(400, http(port, "POST", "/play", null, cookie).code)
        assertEquals(400, http(port, "POST", "/play", "not json", cookie).code)
        assertEquals(400, http(port, "POST", "/play", """{"title":"Jogo"}""", cookie).code)

        val reply = http(port, "POST", "/play", play, cookie)
        assertEquals(200, reply.code)
        assertTrue(JSONObject(reply.body).getBoolean("ok"))
        device.waitFor { device.front is PlayerActivity }
        val intent = device.front.intent
        assertEquals("http://127.0.0.1:9/live.m3u8", intent.getStringExtra("com.gallalix.tv.extra.URL"))
        assertEquals("hls", intent.getStringExtra("com.gallalix.tv.extra.TYPE"))
        assertEquals("Jogo", intent.getStringExtra("com.gallalix.tv.extra.TITLE"))
        assertEquals("http://site/", intent.getStringExtra("com.gallalix.tv.extra.REFERER"))
        assertEquals("Celular/1", intent.getStringExtra("com.gallalix.tv.extra.USER_AGENT"))
        assertEquals("abc", intent.getBundleExtra("com.gallalix.tv.extra.HEADERS")!!.getString("X-Token"))
    }

    @Test
    fun unpairDropsTheSession() {
        val cookie = pair()
        device.click("btn_unpair")
        device.waitFor { "Aguardando pareamento…" in device.screen() && "Pareado ✓" !in device.screen() }
        assertEquals(401, http(port, "POST", "/play", """{"url":"http://127.0.0.1:9/a.m3u8"}""", cookie).code)
    }

    @Test
    fun settingsStoresAPortInRangeAndMovesTheServer() {
        device.click("btn_settings")
        assertTrue(device.front is SettingsActivity)
        assertEquals("$port", (device.view("input_port") as EditText).text.toString())
        assertTrue("Entre 1024 e 65535 (padrão 8787)" in device.screen())
        for (bad in listOf("", "abc", "80")) {
            device.type("input_port", bad)
            device.click("btn_save")
            assertEquals("Porta inválida: use um número entre 1024 e 65535", ShadowToast.getTextOfLatestToast())
            assertTrue(device.front is SettingsActivity)
        }
        val toasts = ShadowToast.shownToastCount()
        device.type("input_port", "$port")
        device.click("btn_save")
        assertTrue(device.front is MainActivity)
        device.click("btn_settings")
        device.click("btn_cancel")
        assertTrue(device.front is MainActivity)
        assertEquals(toasts, ShadowToast.shownToastCount())

        val moved = freePort()
        device.click("btn_settings")
        device.type("input_port", "$moved")
        device.click("btn_save")
        assertEquals("Porta $moved salva, servidor reiniciado", ShadowToast.getTextOfLatestToast())
        device.waitFor { device.front is MainActivity && device.screen().any { it.endsWith(":$moved") } }
        assertEquals(moved, JSONObject(http(moved, "GET", "/ping").body).getInt("port"))
    }

    /** Pairs through /pair-request and the accept button, returning the session cookie. */
    private fun pair(): String {
        val reply = CompletableFuture.supplyAsync { http(port, "POST", "/pair-request", "{}") }
        device.waitFor { "Pedido de pareamento" in device.screen() }
        device.click("btn_pair_accept")
        return reply.get(10, TimeUnit.SECONDS).cookie!!
    }

    private companion object {
        const val FORM = "application/x-www-form-urlencoded"
    }
}
