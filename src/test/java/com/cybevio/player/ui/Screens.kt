package com.cybevio.player.ui

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybevio.player.data.model.Playlist
import com.cybevio.player.data.model.PlaylistType
import com.cybevio.player.utils.SecureContentCache
import com.cybevio.player.utils.SecurePreferencesManager
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.MakerServer
import stubs.XtreamServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** The stand-ins, started once per test class loader, and what the screen tests share. */
object Screens {
    val maker: MakerServer by lazy { MakerServer().also { System.setProperty("cybevio.maker.url", it.baseUrl()) } }
    val xtream: XtreamServer by lazy { XtreamServer() }
    val base: String get() = xtream.baseUrl()
    val playlist: Playlist get() = Playlist(id = 1, name = "Stub", url = base, type = PlaylistType.XTREAM, username = "demo", password = "demo123")

    fun start() {
        maker
        xtream
        SecureContentCache.clearCache()
    }

    /** Saved as LoginActivity saves them. */
    fun saveLogin(context: Context, server: String = base, user: String = "demo", pass: String = "demo123", type: String = "xtream", id: String = "p1") {
        val prefs = SecurePreferencesManager(context)
        prefs.saveCredentials(server, user, pass)
        prefs.savePlaylist(SecurePreferencesManager.XtreamPlaylist(id, "Stub", server, user, pass, type = type))
        prefs.setActivePlaylist(id)
    }

    /** A one-path HTTP server on a loopback port: a config or a playlist file a test needs. */
    fun serve(path: String, body: String): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext(path) { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(condition())
    }

    fun RecyclerView.item(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1920, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun RecyclerView.count() = adapter?.itemCount ?: -1
}
