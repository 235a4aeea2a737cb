/*
 * Robolectric tests of the launcher screen (PlaylistManagementActivity) and LoginActivity, with
 * Screens.start run before each test and Screens.base as the server address. launcher opens the
 * playlist screen through a launcher intent; login opens LoginActivity, fills in the form and
 * submits it. Outcomes are read from started intents, dialogs, toasts and
 * SecurePreferencesManager. The tests check listing, connecting and removing saved playlists, a
 * saved login skipping straight to the dashboard, a refused activation, right and wrong
 * credentials, falling back to a backup server from remote config, and the password visibility
 * toggle.
 */
package com.cybevio.player.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybevio.player.R
import com.cybevio.player.Screens
import com.cybevio.player.Screens.count
import com.cybevio.player.Screens.item
import com.cybevio.player.Screens.waitUntil
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.RemoteConfigManager
import com.cybevio.player.utils.SecurePreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LauncherLoginTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun stands() = Screens.start()

    /**
     * ACTION_MAIN with CATEGORY_LAUNCHER opens the screen the way the home launcher does.
     */
    private fun launcher() = Robolectric.buildActivity(PlaylistManagementActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    /**
     * The cast expects an AppCompat AlertDialog. The framework dialog in wrongCredentials is read
     * through ShadowAlertDialog instead.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    @Test
    fun launcherShowsDeviceAndPlaylistsAndConnects() {
        val prefs = SecurePreferencesManager(app)
        prefs.savePlaylist(SecurePreferencesManager.XtreamPlaylist("p1", "Stub", Screens.base, "demo", "demo123"))
        val activity = launcher()
        waitUntil { activity.findViewById<TextView>(R.id.device_key_text).text.isNotEmpty() }
        assertTrue(activity.findViewById<TextView>(R.id.mac_address_text).text.contains(":"))
        waitUntil { activity.findViewById<ImageView>(R.id.qr_code_image).drawable != null }
        val list = activity.findViewById<RecyclerView>(R.id.playlists_recycler)
        // With one playlist saved the list holds two items: item 0 opens LoginActivity and item 1
        // is the playlist.
        assertEquals(2, list.count())

        list.item(0).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        list.item(1).performClick()
        // Clicking the playlist opens a dialog, and its positive button connects.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("p1", prefs.getActivePlaylist()!!.id)
        // Connecting makes p1 the active playlist and saves its server and login as the current
        // credentials.
        assertEquals(Triple(Screens.base, "demo", "demo123"), prefs.getSavedCredentials())
    }

    @Test
    fun removeAsksThenRemoves() {
        val prefs = SecurePreferencesManager(app)
        prefs.savePlaylist(SecurePreferencesManager.XtreamPlaylist("p1", "Stub", Screens.base, "demo", "demo123"))
        val list = launcher().findViewById<RecyclerView>(R.id.playlists_recycler)
        list.item(1).performClick()
        // The negative button dismisses the dialog without removing anything.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Screens.idle()
        assertEquals(1, prefs.getSavedPlaylists().size)   // asked first
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
        assertTrue(prefs.getSavedPlaylists().isEmpty())
        // After the removal only the entry that opens LoginActivity remains.
        assertEquals(1, list.count())
    }

    @Test
    fun savedLoginGoesStraightToDashboard() {
        Screens.saveLogin(app)
        val activity = launcher()
        // With a saved login the launcher starts the dashboard and finishes itself.
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedActivationIsShownAndAddsNothing() {
        val activity = launcher()   // nothing saved: the check runs at start
        val waiting = AppLanguageManager.getString(R.string.l10n_line_activation_waiting)
        val status = activity.findViewById<TextView>(R.id.activation_status_text)
        waitUntil { status.text.toString() == waiting }
        // Pressing the activation button repeats the waiting text as a toast; no playlist or
        // expiry is saved.
        activity.findViewById<TextView>(R.id.activation_button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == waiting }
        assertTrue(SecurePreferencesManager(app).getSavedPlaylists().isEmpty())
        assertTrue(SecurePreferencesManager(app).getLineExpiresAt().isEmpty())
    }

    private fun login(server: String, user: String, pass: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Screens.idle()
        activity.findViewById<EditText>(R.id.server_url_input).setText(server)
        activity.findViewById<EditText>(R.id.username_input).setText(user)
        activity.findViewById<EditText>(R.id.password_input).setText(pass)
        // The click only starts the login, so callers wait for its outcome themselves.
        activity.findViewById<TextView>(R.id.login_button).performClick()
        return activity
    }

    @Test
    fun rightCredentialsSaveThePlaylistAndOpenTheDashboard() {
        val activity = login(Screens.base, "demo", "demo123")
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val prefs = SecurePreferencesManager(app)
        assertEquals(Triple(Screens.base, "demo", "demo123"), prefs.getSavedCredentials())
        assertEquals(listOf("127.0.0.1" to "xtream"), prefs.getSavedPlaylists().map { it.name to it.type })
        assertTrue(prefs.getActivePlaylist()!!.isActive)
        val button = activity.findViewById<TextView>(R.id.login_button)
        val shown = button.text.toString()
        Screens.idle(1000)
        assertEquals(shown, button.text.toString())   // the verifying dots stopped with the screen
    }

    @Test
    fun wrongCredentialsShowTheFailureDialogAndEmptyFieldsToast() {
        val activity = login(Screens.base, "demo", "wrong")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        assertEquals(AppLanguageManager.getString(R.string.l10n_login_failed), dialog.title)
        // The message is the all-servers-failed string, formatted with 1.
        assertEquals(AppLanguageManager.getString(R.string.l10n_auth_failed_all, 1), dialog.message)
        assertTrue(SecurePreferencesManager(app).getSavedPlaylists().isEmpty())

        // With one field emptied, submitting gives the fill-all-fields toast.
        activity.findViewById<EditText>(R.id.password_input).setText("")
        activity.findViewById<TextView>(R.id.login_button).performClick()
        assertEquals(AppLanguageManager.getString(R.string.l10n_fill_all_fields), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backupServerIsUsedWhenTheFirstIsDown() {
        // The primary URL is loopback port 1, and the only backup is Screens.base. Login must end
        // on the backup even though "typed.example" is entered.
        val config = """{"server_url":"http://127.0.0.1:1","backup_server_urls":["${Screens.base}"],"hide_server_url_input":true}"""
        val own = System.getProperty("cybevio.maker.url")
        // The cybevio.maker.url property is pointed at a path served by Screens.serve, so
        // loadConfiguration reads this JSON.
        System.setProperty("cybevio.maker.url", Screens.serve("/api/player/config", config))
        try {
            RemoteConfigManager.loadConfiguration(app)
            // Two URLs are expected: the primary and its one backup.
            waitUntil { RemoteConfigManager.getAllServerUrls().size == 2 }
            val activity = login("typed.example", "demo", "demo123")
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            assertEquals(Screens.base, SecurePreferencesManager(app).getSavedCredentials().first)
        } finally {
            // The old property is restored and the config reloaded until no server URLs remain, so
            // later tests run without them.
            System.setProperty("cybevio.maker.url", own)
            RemoteConfigManager.loadConfiguration(app)
            waitUntil { RemoteConfigManager.getAllServerUrls().isEmpty() }
        }
    }

    @Test
    fun passwordToggleShowsAndHides() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val password = activity.findViewById<EditText>(R.id.password_input)
        val toggle = activity.findViewById<ImageView>(R.id.password_visibility_toggle)
        toggle.performClick()
        // The shown and hidden states differ only in the text variation flag.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        toggle.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
    }
}
