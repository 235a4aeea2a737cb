package com.cybevio.player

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
import java.time.Duration

/** The stand-ins, started once per test class loader, and what the tests share. */
object Screens {
    val maker: MakerServer by lazy { MakerServer() }
    val xtream: XtreamServer by lazy { XtreamServer() }
    val base: String get() = xtream.baseUrl()
    fun playlist(url: String = base) = Playlist(id = 1, name = "Stub", url = url, type = PlaylistType.XTREAM, username = "demo", password = "demo123")

    /** The stand-ins up and the maker's URLs pointed at this maker (a test class's @BeforeClass). */
    fun servers() {
        System.setProperty("cybevio.maker.url", maker.baseUrl())
        xtream
    }

    fun start() {
        servers()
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

    /** Runs the main looper's due tasks, its clock first moved on by [ms]. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).run { if (ms > 0) idleFor(Duration.ofMillis(ms)) else idle() }

    /**
     * Runs the main looper (its clock moved on by [stepMs] a round) until [value] gives something
     * other than null or false, and returns that; fails after 20 s.
     */
    fun <T> waitUntil(stepMs: Long = 0, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            idle(stepMs)
            value()?.takeIf { it != false }?.let { return it }
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    fun RecyclerView.item(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1920, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun RecyclerView.count() = adapter?.itemCount ?: -1
}
