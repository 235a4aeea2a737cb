/*
 * Drives the settings screen under Robolectric and checks each row against what it saves in
 * SecurePreferencesManager, what it shows and what it starts. Each test opens a fresh
 * SettingsActivity through open(), clicks rows with click(), and answers the dialogs that follow
 * with choose(), press() and enterPin(), which all act on the latest dialog shown. The update
 * tests point the system property cybevio.maker.url at a MakerServer built over a temporary JSON
 * file. After every test, restore() puts that property and the language back, so later tests see
 * Screens.maker and English again.
 */
package com.cybevio.player.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cybevio.player.CybeVioApplication
import com.cybevio.player.R
import com.cybevio.player.Screens
import com.cybevio.player.Screens.idle
import com.cybevio.player.Screens.waitUntil
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.CrashReporter
import com.cybevio.player.utils.RemoteConfigManager
import com.cybevio.player.utils.SecurePreferencesManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.MakerServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The settings screen as the dashboard opens it, against the Xtream and maker stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    companion object {
        @JvmStatic @BeforeClass fun stands() = Screens.servers()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Uses the same storage as the opened screens, so values saved here before open() are what the
     * screen reads, and values read after a click are what it wrote.
     */
    private val prefs = SecurePreferencesManager(app)
    /**
     * Set only by useUpdate; it stays null in tests that keep the default maker server, so
     * restore() then stops nothing.
     */
    private var otherMaker: MakerServer? = null

    @After
    fun restore() {
        otherMaker?.stop()
        // Points the update source back at Screens.maker, which
        // newerVersionIsDownloadedAndHandedToTheInstaller relies on since it never calls
        // useUpdate; the language goes back to English because choosingSpanishChangesTheAppStrings
        // changes it for the whole app.
        System.setProperty("cybevio.maker.url", Screens.maker.baseUrl())
        AppLanguageManager.setLanguage("en")
    }

    /**
     * setup() takes the activity through create, start and resume, so the rows are filled when it
     * returns.
     */
    private fun open(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()

    /**
     * Returns the activity so calls can chain, as in open().click(...); idle() lets work posted by
     * the click run before the test reads the result.
     */
    private fun SettingsActivity.click(row: Int): SettingsActivity { findViewById<View>(row).performClick(); idle(); return this }
    /**
     * Each row is a view holding its own R.id.setting_value text, so the row id alone picks the
     * value.
     */
    private fun SettingsActivity.value(row: Int) = findViewById<View>(row).findViewById<TextView>(R.id.setting_value).text.toString()
    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Casts to the AndroidX AlertDialog, so it throws if the latest dialog is of another type;
     * alertShowing() uses a safe cast and gives false then, or when no dialog exists yet.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun alertShowing() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true
    /**
     * Picks a list entry by position and passes the index as the item id too; for example,
     * choose(2) picks the third entry.
     */
    private fun choose(index: Int) { dialog().listView.performItemClick(null, index, index.toLong()); idle() }
    private fun press(button: Int) { dialog().getButton(button).performClick(); idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Looks strings up through AppLanguageManager, so expected texts are in whatever language the
     * app has set.
     */
    private fun l10n(id: Int, vararg args: Any) = AppLanguageManager.getString(id, *args)

    private fun enterPin(pin: String) {
        // Searches the dialog's views depth first and returns the first EditText in child order,
        // or null when there is none, so the PIN field is found without knowing its id.
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The !! fails the test when the dialog has no window or no text field.
        find(dialog().window!!.decorView)!!.setText(pin)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    private fun useUpdate(json: String) {
        // deleteOnExit removes the file when the JVM ends, not at the end of the test.
        val file = File.createTempFile("update", ".json").apply { writeText(json); deleteOnExit() }
        otherMaker = MakerServer(file.toPath())
        // Code that reads cybevio.maker.url from here on reaches the new server until restore()
        // sets it back.
        System.setProperty("cybevio.maker.url", otherMaker!!.baseUrl())
    }

    /**
     * Formats in the JVM's default time zone with this English pattern, so the expected text and
     * the screen's text must use the same zone and pattern.
     */
    private fun fmt(ms: Long) = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.ENGLISH).format(Date(ms))

    @Test
    fun accountAndSubscriptionComeFromTheServer() {
        prefs.saveCredentials(Screens.base, "demo", "demo123")
        // The ISO instant saved here is the 1906545600000 ms checked below: 2030-01-01 is
        // 1893456000 s, and adding 151 days to June 1 and then 12 hours gives 1906545600 s.
        prefs.saveLineExpiresAt("2030-06-01T12:00:00.000Z")
        val a = open()
        assertEquals(listOf(Screens.base, "demo", "Connected"), listOf(R.id.tv_server_url, R.id.tv_username, R.id.tv_connection_status).map { a.text(it) })
        assertEquals(fmt(1906545600000L), a.text(R.id.tv_player_expiry_date))
        // The server's fields are filled after the screen opens, so the test waits on the
        // connection count before reading the expiry and the remaining time.
        waitUntil { a.text(R.id.tv_max_connections) == "2" }
        assertEquals(fmt(1924991999000L), a.text(R.id.tv_expiry_date))
        // Counts whole days left, cut off by integer division by 86400000 ms; with 100.9 days
        // left, the text must start with "100 days".
        assertTrue(a.text(R.id.tv_time_remaining).startsWith("${(1924991999000L - System.currentTimeMillis()) / 86400000L} days"))
        assertEquals(Color.parseColor("#4CAF50"), a.findViewById<TextView>(R.id.tv_time_remaining).currentTextColor)
        assertEquals("0", a.text(R.id.tv_active_connections))
    }

    @Test
    fun lapsedLineShowsExpiredAndNoLineShowsNothing() {
        prefs.saveCredentials(Screens.base, "lapsed", "lapsed123")
        // An instant already past: the remaining time reads Expired and the player expiry date
        // turns #F44336.
        prefs.saveLineExpiresAt("2020-01-01T00:00:00.000Z")
        val a = open()
        waitUntil { a.text(R.id.tv_max_connections) == "1" }
        assertEquals("Expired", a.text(R.id.tv_time_remaining))
        assertEquals(Color.parseColor("#F44336"), a.findViewById<TextView>(R.id.tv_player_expiry_date).currentTextColor)

        // With no credentials and an expiry string that does not parse, each account field falls
        // back to its placeholder, and the player expiry says No expiry date instead of failing.
        prefs.clearCredentials()
        prefs.saveLineExpiresAt("not a date")
        val b = open()
        assertEquals(listOf("Not connected", "Not logged in", "Disconnected", "Unavailable", "Unavailable", "No expiry date"),
            listOf(R.id.tv_server_url, R.id.tv_username, R.id.tv_connection_status, R.id.tv_expiry_date,
                R.id.tv_max_connections, R.id.tv_player_expiry_date).map { b.text(it) })
    }

    @Test
    fun bufferSleepTimerAndSubtitlesChangeSettingAndRow() {
        val a = open()
        assertEquals("Default", a.value(R.id.btn_buffer_size))
        // Index 2 is the third choice, saved as "large" and shown as "Large".
        a.click(R.id.btn_buffer_size); choose(2)
        assertEquals("large" to "Large", prefs.getBufferSize() to a.value(R.id.btn_buffer_size))

        assertEquals("Off", a.value(R.id.btn_sleep_timer))
        // Index 2 of the timer list is 30 minutes, stored as the number 30.
        a.click(R.id.btn_sleep_timer); choose(2)
        assertEquals(30 to "30 min", prefs.getSleepTimer() to a.value(R.id.btn_sleep_timer))

        // The subtitle row toggles without a dialog, so the test reads the current value first
        // instead of assuming a default, and expects its opposite.
        val before = prefs.isSubtitleEnabled()
        a.click(R.id.btn_subtitles)
        assertEquals(!before, prefs.isSubtitleEnabled())
        assertEquals(if (before) "Off" else "On", a.value(R.id.btn_subtitles))
    }

    @Test
    fun choosingSpanishChangesTheAppStrings() {
        val a = open()
        assertEquals("English", a.value(R.id.btn_language))
        // Index 1 of the language list is Spanish; the change applies at once, since l10n_today
        // already gives Hoy, and it is kept, since a newly opened screen shows Español.
        a.click(R.id.btn_language); choose(1)
        assertEquals("Hoy", l10n(R.string.l10n_today))
        assertEquals("es", prefs.getLanguage())
        assertEquals("Español", open().value(R.id.btn_language))
    }

    @Test
    fun parentalPinIsSetChangedDisabledEnabledAndRemoved() {
        val a = open()
        // A three-digit PIN is refused with the four-digit message.
        a.click(R.id.btn_parental_pin); enterPin("123")
        assertEquals(l10n(R.string.l10n_pin_must_be_4_digits), toast())
        // Four characters that include a letter are refused too, so length is not the only check;
        // the PIN stays unset.
        a.click(R.id.btn_parental_pin); enterPin("12a4")
        assertFalse(prefs.isParentalPinSet())

        // A valid first PIN is saved and turns the lock on.
        a.click(R.id.btn_parental_pin); enterPin("1234")
        assertTrue(prefs.verifyParentalPin("1234") && prefs.isParentalEnabled())
        assertEquals("Set", a.value(R.id.btn_parental_pin))

        // Once a PIN exists, the row opens a menu instead: positive leads to a new PIN entry,
        // neutral flips the lock on or off, as the two presses below show, and negative removes
        // the PIN and turns the lock off.
        a.click(R.id.btn_parental_pin); press(DialogInterface.BUTTON_POSITIVE); enterPin("5678")
        assertTrue(prefs.verifyParentalPin("5678"))
        a.click(R.id.btn_parental_pin); press(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(prefs.isParentalEnabled())
        a.click(R.id.btn_parental_pin); press(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(prefs.isParentalEnabled())
        a.click(R.id.btn_parental_pin); press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(prefs.isParentalPinSet() || prefs.isParentalEnabled())
        assertEquals("Not set", a.value(R.id.btn_parental_pin))
    }

    @Test
    fun analyticsConsentTogglesAndStartsAnalytics() {
        // Waits for remote config to give an Amplitude key before opening the screen; turning
        // consent on then leaves CybeVioApplication.amplitude configured with local-analytics-key.
        waitUntil { RemoteConfigManager.getAmplitudeApiKey() != null }
        val a = open()
        assertEquals("Off", a.value(R.id.btn_analytics))
        a.click(R.id.btn_analytics)
        assertTrue(prefs.isAnalyticsEnabled())
        assertEquals("local-analytics-key", CybeVioApplication.amplitude.configuration.apiKey)
        assertEquals("On", a.value(R.id.btn_analytics))
        a.click(R.id.btn_analytics)
        assertEquals(false to "Off", prefs.isAnalyticsEnabled() to a.value(R.id.btn_analytics))
    }

    @Test
    fun latestCrashReportIsSharedOrNoneIsSaid() {
        val a = open()
        a.click(R.id.btn_crash_report)
        assertEquals("No crash reports", toast())

        // A no-op default handler is set first, so the handler that was in place before install
        // does nothing if it is called.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CrashReporter.install(app)
        // The installed handler is called directly on the test thread, so the "boom" report is
        // saved without any thread dying.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // refreshSettingValues rereads the count, and the row then shows the one saved report.
        a.refreshSettingValues()
        assertEquals("1 reports", a.value(R.id.btn_crash_report))
        a.click(R.id.btn_crash_report)
        // The started intent wraps the share in EXTRA_INTENT, as a chooser does, so the
        // ACTION_SEND intent is unwrapped before it is checked.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("IllegalStateException: boom"))
    }

    @Test
    fun upToDateOrCheckFailed() {
        // version_code 1 is not newer than the installed app, so the check ends in the up-to-date
        // toast that names the current version, 1.2.5.
        useUpdate("""{"version_code": 1, "version_name": "1.0", "min_version_code": 1, "notes": ""}""")
        val a = open().click(R.id.btn_check_update)
        // The answer may already have replaced the "checking" toast.
        assertTrue(ShadowToast.showedToast(l10n(R.string.l10n_update_checking)))
        waitUntil { toast() == l10n(R.string.l10n_update_uptodate, "1.2.5") }

        // With its server stopped the check cannot connect, and the same button gives the failure
        // toast.
        otherMaker!!.stop()
        a.click(R.id.btn_check_update)
        waitUntil { toast() == l10n(R.string.l10n_update_failed) }
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        // With the install permission granted, the download goes straight to the package
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // No useUpdate here, so the check goes to Screens.maker, which offers 1.2.6.
        val a = open().click(R.id.btn_check_update)
        waitUntil { alertShowing() }
        // An optional update can be dismissed: the dialog is cancelable and keeps its negative
        // button.
        assertTrue(shadowOf(dialog()).isCancelable)
        assertEquals(View.VISIBLE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.startsWith("Version 1.2.6 is available.\n\nFaster"))
        press(DialogInterface.BUTTON_POSITIVE)

        var install: Intent? = null
        waitUntil { install = shadowOf(a).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install!!.action to install!!.type)
        // The APK is passed as a content URI from the app's FileProvider under updates/, not as a
        // file path; the file itself sits in the cache directory.
        assertEquals("content://com.cybevio.player.fileprovider/updates/update-1.2.6.apk", install!!.data.toString())
        // More than 64 KiB, that is 65536 bytes, so more than an empty or tiny file must have been
        // written.
        assertTrue(File(app.cacheDir, "updates/update-1.2.6.apk").length() > 64 * 1024)

        // Without the "install unknown apps" permission the user is sent to grant it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        a.click(R.id.btn_check_update)
        // The update dialog and the permission prompt are both AlertDialogs, so each wait tells
        // them apart by the text of the positive button.
        waitUntil { alertShowing() && dialog().getButton(DialogInterface.BUTTON_POSITIVE).text == l10n(R.string.l10n_update_now) }
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { alertShowing() && dialog().getButton(DialogInterface.BUTTON_POSITIVE).text == l10n(R.string.l10n_ok) }
        press(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(a).nextStartedActivity
        // The settings page opens for this package only, through a package: data URI.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:com.cybevio.player", settings.action to settings.dataString)
    }

    @Test
    fun forcedUpdateCannotBeDismissed() {
        // The minimum version code 2 is above the one the upToDate test treats as current, which
        // makes this update forced.
        useUpdate("""{"version_code": 3, "version_name": "2.0", "min_version_code": 2, "notes": "Required."}""")
        open().click(R.id.btn_check_update)
        waitUntil { alertShowing() }
        val d: Dialog = dialog()
        // A forced update hides the negative button, and back does not close its dialog.
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        d.onBackPressed(); idle()
        assertTrue(d.isShowing)
    }

    @Test
    fun aboutDialogAndPrivacyPolicyWithTodaysDate() {
        val a = open()
        assertEquals("v1.2.5", a.value(R.id.btn_about))
        a.click(R.id.btn_about)
        assertEquals("Version 1.2.5\nIPTV player for Android TV.", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())

        a.click(R.id.btn_privacy)
        // Robolectric records started activities instead of launching them, so the recorded intent
        // is used to build the privacy screen by hand.
        val intent = shadowOf(a).nextStartedActivity
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
        // The effective date is today's, in the same English pattern without the time.
        val today = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(Date())
        assertTrue(privacy.findViewById<TextView>(R.id.privacy_text).text.contains("Effective date: $today"))
        privacy.findViewById<View>(R.id.back_button).performClick()
        assertTrue(privacy.isFinishing)
    }
}
