package com.lansazo.app.core

import com.lansazo.app.BackendRule
import com.lansazo.app.appOn
import com.lansazo.app.await
import com.lansazo.app.login
import com.lansazo.app.waitUntil
import java.util.Collections
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J14-J16: the channels API, the realtime socket and the settings, called as a caller would. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    @get:Rule val files = BackendRule()

    @Test fun channels() {
        val app = appOn(files.backend)
        app.login(files.backend, "ana@example.org", "ana")
        assertEquals("ana", await { app.api.me() }.getOrThrow()!!.handle)
        val community = await { app.api.myCommunities() }.getOrThrow().first()
        val radio = await { app.api.createChannel("Radio", "Musica", community.id) }.getOrThrow()
        await { app.api.createChannel("Charla", "", community.id) }.getOrThrow()
        assertEquals(listOf("Radio", "Charla"), await { app.api.channels() }.getOrThrow().map { it.name })
        assertEquals("closed", await { app.api.setMode(radio.code, "closed") }.getOrThrow())
        val detail = await { app.api.channel(radio.code) }.getOrThrow()
        assertEquals(
            radio.copy(mode = "closed", createdBy = app.session.userId) to emptyList<ApiClient.Participant>(),
            detail.channel to detail.participants,
        )
        await { app.api.logout() }
        assertNull(await { app.api.me() }.getOrThrow())
        app.login(files.backend, "bob@example.org")
        assertEquals("Solo quien creo el canal puede eliminarlo",
            await { app.api.deleteChannel(radio.code) }.exceptionOrNull()!!.message)
        app.login(files.backend, "ana@example.org")
        await { app.api.deleteChannel(radio.code) }.getOrThrow()
        assertEquals(listOf("Charla"), await { app.api.channels() }.getOrThrow().map { it.name })
    }

    private class Events : RealtimeClient.Listener {
        val opens = Collections.synchronizedList(mutableListOf<Unit>())
        val messages = Collections.synchronizedList(mutableListOf<String>())
        val closes = Collections.synchronizedList(mutableListOf<Boolean>())
        override fun onOpen() { opens += Unit }
        override fun onMessage(message: JSONObject) { messages += message.toString() }
        override fun onClosed(reconnecting: Boolean) { closes += reconnecting }
    }

    @Test fun realtime() {
        val app = appOn(files.backend)
        app.login(files.backend, "ana@example.org", "ana")
        val channel = await { app.api.createChannel("Radio", "", "c1") }.getOrThrow()
        val ana = RealtimeClient(app.settings, app.session)
        val anaEvents = Events()
        ana.start(anaEvents)
        waitUntil { anaEvents.opens.size == 1 }
        app.login(files.backend, "bob@example.org", "bob")
        val bob = RealtimeClient(app.settings, app.session)
        val bobEvents = Events()
        bob.start(bobEvents)
        waitUntil { bobEvents.opens.size == 1 }
        ana.send(JSONObject().put("type", "join").put("code", channel.code))
        waitUntil { bobEvents.messages.isNotEmpty() }
        assertEquals(JSONObject().put("type", "join").put("code", channel.code).toString(), bobEvents.messages[0])
        assertEquals(listOf("ana"), await { app.api.channel(channel.code) }.getOrThrow().participants.map { it.handle })
        files.backend.closeSockets()
        waitUntil { anaEvents.opens.size == 2 && bobEvents.opens.size == 2 }
        assertEquals(listOf(true), anaEvents.closes)
        ana.stop()
        assertFalse(ana.isConnected)
        assertFalse(ana.send(JSONObject()))
        files.backend.closeSockets()
        waitUntil { bobEvents.opens.size == 3 }
        assertEquals(2, anaEvents.opens.size)
        ana.start(anaEvents)
        waitUntil { anaEvents.opens.size == 3 }
        // Stopped and started again at once: the close of the stopped socket schedules no reconnect.
        ana.stop()
        ana.start(anaEvents)
        waitUntil { anaEvents.opens.size == 4 }
        Thread.sleep(1_500)
        assertEquals(listOf(true) to 4, anaEvents.closes to anaEvents.opens.size)
        ana.stop()
        bob.stop()
    }

    @Test fun settings() {
        val settings = appOn(files.backend).settings
        settings.baseUrl = " example.org/ "
        assertEquals("https://example.org", settings.baseUrl)
        settings.baseUrl = ""
        assertEquals(AppSettings.DEFAULT_BASE_URL, settings.baseUrl)
        assertEquals(2, settings.iceServers().size)
        settings.turnUrl = "turn:relay.example:3478"
        settings.turnUsername = " ana "
        settings.turnCredential = "clave"
        assertEquals(IceServerConfig("turn:relay.example:3478", "ana", "clave"), settings.iceServers()[2])
        // A manifest address set by the user outlives the next start of the process.
        settings.appManifestUrl = "${files.backend.url}/latest.json"
        appOn(files.backend).onCreate()
        assertEquals("${files.backend.url}/latest.json", appOn(files.backend).settings.appManifestUrl)
    }

    @Test fun channelParsingRules() {
        val app = appOn(files.backend)
        val server = MockWebServer().apply {
            enqueue(MockResponse().setBody("""{"items":[{"code":"a","name":"A"},{"name":"sin codigo"},5]}"""))
            enqueue(MockResponse().setBody("{}"))
            enqueue(MockResponse().setBody("""{"participants":[]}"""))
        }
        app.settings.baseUrl = server.url("/").toString()
        assertEquals(listOf(ApiClient.Channel("a", "A")), await { app.api.channels() }.getOrThrow())
        assertEquals(emptyList<ApiClient.Channel>(), await { app.api.channels() }.getOrThrow())
        assertEquals("Canal no encontrado", await { app.api.channel("x") }.exceptionOrNull()!!.message)
        server.shutdown()
    }
}
