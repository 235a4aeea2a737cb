/*
 * Shows the account, subscription and player-expiry details, then a list of tappable preference
 * rows. onCreate creates the preferences manager and dialog helper before anything reads them. It
 * binds the views, builds the rows and fills the account fields synchronously. It then starts a
 * lifecycleScope coroutine that fetches Xtream user info on the IO dispatcher and writes the
 * results back to the views. Each row keeps a value-reading lambda, so refreshSettingValues
 * re-reads every label in onResume and after each toggle. The update flow goes from check to
 * confirmation dialog to a download with progress, ending in an install or a prompt to grant
 * install permission.
 */
package com.cybevio.player.ui

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.cybevio.player.CybeVioApplication
import com.cybevio.player.R
import com.cybevio.player.data.model.Playlist
import com.cybevio.player.data.model.PlaylistType
import com.cybevio.player.data.network.PlaylistParser
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.CrashReporter
import com.cybevio.player.utils.SecurePreferencesManager
import com.cybevio.player.utils.UpdateManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings screen: account and subscription details read from
 * preferences and the server, plus the list of preference rows
 * ([setupSettingRows]) whose dialogs live in [SettingsDialogs].
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Both are assigned in onCreate before any row, dialog or loader uses them; internal
     * visibility lets other code in the module that is handed this activity reach them.
     */
    internal lateinit var prefsManager: SecurePreferencesManager
    internal lateinit var dialogs: SettingsDialogs

    /**
     * One preference row. getValue is re-run on every refresh instead of caching a string, so the
     * label always matches the current stored preference.
     */
    data class SettingRow(
        val containerView: View,
        val valueView: TextView,
        val getValue: () -> String,
        val onClick: () -> Unit
    )

    /**
     * Bound in initializeViews; because they are lateinit, touching any of them before that call
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var tvServerUrl: TextView
    private lateinit var tvUsername: TextView
    private lateinit var tvConnectionStatus: TextView
    private lateinit var tvExpiryDate: TextView
    private lateinit var tvPlayerExpiryDate: TextView
    private lateinit var tvTimeRemaining: TextView
    private lateinit var tvMaxConnections: TextView
    private lateinit var tvActiveConnections: TextView
    private lateinit var backButton: ImageView
    /**
     * Assigned only at the end of setupSettingRows and holds only rows whose container and value
     * view were both found in the layout.
     */
    private lateinit var settingRows: List<SettingRow>

    /**
     * Order matters: prefsManager and dialogs must exist before the row lambdas run, and
     * initializeViews must run before the load methods write text. loadSubscriptionInfo returns at
     * once and finishes later in a coroutine.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        
        prefsManager = SecurePreferencesManager(this)
        dialogs = SettingsDialogs(this)
        
        initializeViews()
        setupSettingRows()
        setupButtons()
        loadAccountInfo()
        updatePlayerExpiry()
        loadSubscriptionInfo()
    }

    /**
     * setupSettingRows never sets value text, so this first onResume after onCreate fills the
     * labels. Later calls pick up changes made on other screens, such as the privacy policy screen
     * or system settings.
     */
    override fun onResume() {
        super.onResume()
        refreshSettingValues()
    }
    
    private fun initializeViews() {
        tvServerUrl = findViewById(R.id.tv_server_url)
        tvUsername = findViewById(R.id.tv_username)
        tvConnectionStatus = findViewById(R.id.tv_connection_status)
        tvExpiryDate = findViewById(R.id.tv_expiry_date)
        tvPlayerExpiryDate = findViewById(R.id.tv_player_expiry_date)
        tvTimeRemaining = findViewById(R.id.tv_time_remaining)
        tvMaxConnections = findViewById(R.id.tv_max_connections)
        tvActiveConnections = findViewById(R.id.tv_active_connections)
        backButton = findViewById(R.id.back_button)
    }
    
    private fun loadAccountInfo() {
        // Without valid credentials, the placeholder texts and a red status are shown and the
        // saved values are never read.
        if (!prefsManager.hasValidCredentials()) {
            tvServerUrl.text = l10n(R.string.l10n_account_not_connected)
            tvUsername.text = l10n(R.string.l10n_account_not_logged_in)
            tvConnectionStatus.text = l10n(R.string.l10n_account_disconnected)
            tvConnectionStatus.setTextColor(Color.parseColor("#F44336"))
            return
        }
        
        // The third component of the saved credentials is discarded because only the URL and
        // username are displayed.
        val (serverUrl, username, _) = prefsManager.getSavedCredentials()
        tvServerUrl.text = serverUrl
        tvUsername.text = username
        tvConnectionStatus.text = l10n(R.string.l10n_account_connected)
        tvConnectionStatus.setTextColor(Color.parseColor("#4CAF50"))
    }
    
    private fun updatePlayerExpiry() {
        val display = tvPlayerExpiryDate ?: return
        val raw = prefsManager?.getLineExpiresAt().orEmpty()
        // An empty or missing stored value shows the no-expiry text; a value that fails to parse
        // reaches the catch below and shows the same text.
        if (raw.isEmpty()) {
            display.text = l10n(R.string.l10n_account_no_expiry)
            return
        }
        try {
            // The input must carry milliseconds and a zone designator such as Z or an hour offset;
            // any other shape throws a ParseException.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            val expDate = fmt.parse(raw)
            if (expDate == null) {
                display.text = l10n(R.string.l10n_account_no_expiry); return
            }
            // The output uses the app's chosen locale and the device's default time zone, so the
            // shown time is local.
            val out = SimpleDateFormat("MMM dd, yyyy HH:mm", AppLanguageManager.getLocale(this))
            display.text = out.format(expDate)
            val diff = expDate.time - System.currentTimeMillis()
            // Integer division truncates, so 36 hours left gives days = 1 and falls to red, 3 days
            // gives orange, 8 days gives green, and a past time is red through diff <= 0.
            val days = diff / (86400000L)
            display.setTextColor(Color.parseColor(when {
                diff <= 0 -> "#F44336"
                days > 7 -> "#4CAF50"
                days > 1 -> "#FF9800"
                else -> "#F44336"
            }))
        } catch (e: Exception) {
            display.text = l10n(R.string.l10n_account_no_expiry)
        }
    }

    private fun loadSubscriptionInfo() {
        // No network request is made when credentials are missing; the four subscription fields
        // just show the unavailable text.
        if (!prefsManager.hasValidCredentials()) {
            setSubscriptionInfoUnavailable()
            return
        }

        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so the view writes below only happen while the activity exists.
        lifecycleScope.launch {
            val info = try {
                val (serverUrl, username, password) = prefsManager.getSavedCredentials()
                val parser = PlaylistParser()
                // A temporary Playlist, built only to pass the saved credentials to the parser,
                // with an empty server URL when none is saved.
                val playlist = Playlist(
                    0L,
                    "Current",
                    serverUrl ?: "",
                    PlaylistType.XTREAM,
                    username,
                    password,
                    false,
                    0L,
                    0
                )
                // Only the network call moves to the IO dispatcher; the code after it resumes on
                // the main thread, where touching views is allowed.
                withContext(Dispatchers.IO) {
                    parser.getXtreamUserInfo(playlist)
                }
            } catch (e: Exception) {
                setSubscriptionInfoUnavailable()
                return@launch
            }

            if (info == null) {
                setSubscriptionInfoUnavailable()
                return@launch
            }

            try {
                // exp_date is read as seconds since the epoch and multiplied by 1000 below.
                // optLong yields 0 when the key is absent or unparseable, and any value of 0 or
                // less is shown as unlimited.
                val expDate = info.optLong("exp_date", 0L)
                if (expDate > 0) {
                    val timestampMs = expDate * 1000L
                    val dateFormat = SimpleDateFormat("MMM dd, yyyy HH:mm", AppLanguageManager.getLocale(this@SettingsActivity))
                    tvExpiryDate.text = dateFormat.format(Date(timestampMs))

                    val remainingMs = timestampMs - System.currentTimeMillis()
                    val remaining = if (remainingMs <= 0) {
                        l10n(R.string.l10n_account_expired)
                    } else {
                        // Example: 104,400,000 ms left gives days = 1 and hours = (104,400,000 −
                        // 86,400,000) / 3,600,000 = 5, which selects the day_hours string. Exactly
                        // 2 days gives hours = 0 and the plain days string. Under one hour gives 0
                        // hours through the last branch.
                        val days = remainingMs / 86400000L
                        val hours = (remainingMs % 86400000L) / 3600000L
                        when {
                            days > 0 && hours == 0L -> if (days == 1L) l10n(R.string.l10n_time_day) else l10n(R.string.l10n_time_days, days)
                            days > 0 && days == 1L && hours == 1L -> l10n(R.string.l10n_time_day_hour)
                            days > 0 && days == 1L -> l10n(R.string.l10n_time_day_hours, days, hours)
                            days > 0 && hours == 1L -> l10n(R.string.l10n_time_days_hour, days)
                            days > 0 -> l10n(R.string.l10n_time_days_hours, days, hours)
                            hours == 1L -> l10n(R.string.l10n_time_hour)
                            else -> l10n(R.string.l10n_time_hours, hours)
                        }
                    }
                    // Uses the same colour thresholds as updatePlayerExpiry, clamped to 0 days
                    // once expired, so more than 7 whole days is green, 2 to 7 is orange, and
                    // anything less is red.
                    val remainingDays = if (remainingMs > 0) remainingMs / 86400000L else 0L
                    val dayColor = when {
                        remainingMs <= 0 -> "#F44336"
                        remainingDays > 7 -> "#4CAF50"
                        remainingDays > 1 -> "#FF9800"
                        else -> "#F44336"
                    }
                    tvTimeRemaining.text = remaining
                    tvTimeRemaining.setTextColor(Color.parseColor(dayColor))
                } else {
                    tvExpiryDate.text = l10n(R.string.l10n_account_no_expiry)
                    tvTimeRemaining.text = l10n(R.string.l10n_account_unlimited)
                    tvTimeRemaining.setTextColor(Color.parseColor("#4CAF50"))
                }

                // optString falls back to the unknown label only when the key is missing; a
                // present value is shown as its string form.
                tvMaxConnections.text = info.optString("max_connections", l10n(R.string.l10n_account_unknown))
                tvActiveConnections.text = info.optString("active_cons", l10n(R.string.l10n_account_unknown))
            } catch (e: Exception) {
                // Any failure while formatting replaces the partly written fields with
                // unavailable, so no mixture of old and new values is left on screen.
                setSubscriptionInfoUnavailable()
            }
        }
    }

    /**
     * Resets only the four subscription fields; the account and player-expiry views keep their
     * values.
     */
    fun setSubscriptionInfoUnavailable() {
        tvExpiryDate.text = l10n(R.string.l10n_account_unavailable)
        tvTimeRemaining.text = l10n(R.string.l10n_account_unavailable)
        tvMaxConnections.text = l10n(R.string.l10n_account_unavailable)
        tvActiveConnections.text = l10n(R.string.l10n_account_unavailable)
    }
    
    private fun setupButtons() {
        backButton.setOnClickListener { finish() }
    }

    // --- Settings rows ---

    /** Re-reads every row's value label from preferences. */
    fun refreshSettingValues() {
        // Relies on settingRows having been assigned by setupSettingRows, which onCreate does
        // before the first onResume.
        settingRows.forEach { it.valueView.text = it.getValue() }
    }

    private fun setupSettingRows() {
        val rows = mutableListOf<SettingRow>()

        // Local helper that binds one row layout and records it; it captures rows, so every call
        // appends to the same list.
        fun add(
            id: Int,
            label: String,
            iconRes: Int,
            readValue: () -> String,
            onClick: () -> Unit
        ) {
            // A missing container skips the row silently. Title and icon are optional, but a row
            // without a value view is also left out of settingRows.
            val container = findViewById<View>(id) ?: return
            container.findViewById<TextView>(R.id.setting_title)?.text = label
            container.findViewById<ImageView>(R.id.setting_icon)?.setImageResource(iconRes)
            val valueView = container.findViewById<TextView>(R.id.setting_value) ?: return
            // The click runs the supplied action; the same action is also stored in the
            // SettingRow.
            container.setOnClickListener { onClick() }
            rows.add(SettingRow(container, valueView, readValue, onClick))
        }

        // Playback
        add(R.id.btn_buffer_size, l10n(R.string.l10n_buffer_size), R.drawable.ic_settings,
            readValue = { getBufferSizeLabel(prefsManager.getBufferSize()) },
            onClick = { dialogs.showBufferSizeDialog() })
        // A stored value of 0 means the timer is off; any other value is formatted as a number of
        // minutes.
        add(R.id.btn_sleep_timer, l10n(R.string.l10n_sleep_timer), R.drawable.ic_time,
            readValue = {
                val v = prefsManager.getSleepTimer()
                if (v == 0) l10n(R.string.l10n_off)
                else l10n(R.string.l10n_minutes_short, v)
            },
            onClick = { dialogs.showSleepTimerDialog() })
        add(R.id.btn_subtitles, l10n(R.string.l10n_subtitles), R.drawable.ic_language,
            readValue = { if (prefsManager.isSubtitleEnabled()) l10n(R.string.l10n_on) else l10n(R.string.l10n_off) },
            onClick = { toggleSubtitles() })

        // Preferences
        add(R.id.btn_language, getString(R.string.l10n_language), R.drawable.ic_language,
            readValue = { AppLanguageManager.getCurrentNativeName(this) },
            onClick = { dialogs.showLanguageDialog() })
        add(R.id.btn_parental_pin, l10n(R.string.l10n_parental_pin), R.drawable.ic_visibility,
            readValue = { if (prefsManager.isParentalPinSet()) l10n(R.string.l10n_set) else l10n(R.string.l10n_not_set) },
            onClick = { dialogs.showParentalPinDialog() })
        // Rows with an action but no state return an empty label, so their value view is blank
        // after each refresh.
        add(R.id.btn_privacy, l10n(R.string.l10n_privacy_policy), R.drawable.ic_user,
            readValue = { "" },
            onClick = { startActivity(Intent(this, PrivacyPolicyActivity::class.java)) })
        add(R.id.btn_analytics, l10n(R.string.l10n_share_analytics), R.drawable.ic_settings_user,
            readValue = { if (prefsManager.isAnalyticsEnabled()) l10n(R.string.l10n_on) else l10n(R.string.l10n_off) },
            onClick = { toggleAnalytics() })
        // The crash count is read each time the rows refresh, so a count of zero or below shows
        // the no-crash label.
        add(R.id.btn_crash_report, l10n(R.string.l10n_send_crash_report), R.drawable.ic_settings,
            readValue = {
                val count = CrashReporter.getCrashCount(this)
                if (count <= 0) l10n(R.string.l10n_crash_none) else l10n(R.string.l10n_crash_reports, count)
            },
            onClick = { shareCrashReport() })
        add(R.id.btn_check_update, l10n(R.string.l10n_check_updates), R.drawable.ic_refresh,
            readValue = { "" },
            onClick = { checkForUpdates() })
        // Shows the version name from getAppVersion with a v prefix.
        add(R.id.btn_about, l10n(R.string.l10n_about_title), R.drawable.ic_settings_user,
            readValue = { "v${getAppVersion()}" },
            onClick = { dialogs.showAboutDialog() })

        // Published only after every add call so refreshSettingValues never sees a partly built
        // list.
        settingRows = rows
    }

    /** Flips the analytics-consent flag and refreshes the rows. */
    fun toggleAnalytics() {
        // Only switching analytics on calls applyAnalyticsConsent; switching it off just saves the
        // flag.
        val enabled = !prefsManager.isAnalyticsEnabled()
        prefsManager.saveAnalyticsEnabled(enabled)
        if (enabled) CybeVioApplication.applyAnalyticsConsent(this)
        refreshSettingValues()
    }

    fun shareCrashReport() {
        // A null or empty crash text shows a toast instead of opening the share sheet.
        val text = CrashReporter.getLatestCrashText(this)
        if (text.isNullOrEmpty()) {
            Toast.makeText(this, l10n(R.string.l10n_crash_none), Toast.LENGTH_SHORT).show()
            return
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, l10n(R.string.l10n_crash_share_subject))
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Wrapping in a chooser lets the user pick any app that accepts plain text.
        startActivity(Intent.createChooser(send, l10n(R.string.l10n_crash_share_title)))
    }

    /**
     * Falls back to 1.0 both when the package lookup throws and when versionName is null; the
     * elvis applies to the whole try result.
     */
    fun getAppVersion(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: Exception) {
        "1.0"
    } ?: "1.0"

    /**
     * Checks for a newer version and, after an explicit "Update Now"
     * confirmation, downloads the APK and hands it to the package
     * installer.
     */
    fun checkForUpdates() {
        // The checking toast appears at once; the outcome arrives later through the callback.
        dialogs.showToast(l10n(R.string.l10n_update_checking))
        UpdateManager.check { info, error ->
            if (error != null || info == null) {
                // An error message is shown as given, and a missing info object without an error
                // falls back to the generic failure text.
                dialogs.showToast(error ?: l10n(R.string.l10n_update_failed))
                return@check
            }
            if (!info.available) {
                dialogs.showToast(l10n(R.string.l10n_update_uptodate, getAppVersion()))
                return@check
            }
            showUpdateDialog(info)
        }
    }

    private fun showUpdateDialog(info: UpdateManager.UpdateInfo) {
        // Blank notes are dropped; otherwise they are trimmed and prefixed with two newlines so
        // they sit apart from the version line in the message.
        val notes = info.notes?.trim()?.takeIf { it.isNotEmpty() }?.let { "\n\n$it" } ?: ""
        val message = l10n(R.string.l10n_update_message, info.versionName, notes)
        val builder = AlertDialog.Builder(this)
            .setTitle(l10n(R.string.l10n_update_available_title))
            .setMessage(message)
            .setPositiveButton(l10n(R.string.l10n_update_now)) { _, _ ->
                startUpdateDownload(info)
            }
            .setCancelable(!info.force)
        // For a forced update the dialog can't be dismissed and has no Later button, so Update Now
        // is the only way out.
        if (!info.force) {
            builder.setNegativeButton(l10n(R.string.l10n_update_later), null)
        }
        builder.show()
    }

    private fun startUpdateDownload(info: UpdateManager.UpdateInfo) {
        // Non-cancelable horizontal bar with a 0 to 100 scale, matching the percent values given
        // to onProgress.
        val progressDialog = ProgressDialog(this).apply {
            setTitle(l10n(R.string.l10n_update_downloading))
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            progress = 0
            setCancelable(false)
            show()
        }
        UpdateManager.download(this, info, object : UpdateManager.DownloadCallback {
            override fun onProgress(percent: Int) {
                progressDialog.progress = percent
            }

            override fun onFinished(file: File?, error: String?) {
                // Dismisses only while the dialog is still showing, before choosing between the
                // error, permission and install paths.
                if (progressDialog.isShowing) progressDialog.dismiss()
                if (error != null || file == null) {
                    dialogs.showToast(error ?: l10n(R.string.l10n_update_failed))
                } else if (!UpdateManager.canInstallPackages(this@SettingsActivity)) {
                    // Installing needs the "install unknown apps"
                    // permission; send the user to grant it.
                    showInstallPermissionDialog()
                } else {
                    try {
                        // The install call can throw, and the failure is shown as the generic
                        // update-failed toast.
                        UpdateManager.install(this@SettingsActivity, file)
                    } catch (e: Exception) {
                        dialogs.showToast(l10n(R.string.l10n_update_failed))
                    }
                }
            }
        })
    }

    /**
     * OK opens the system screen for the install-unknown-apps permission; Later closes the dialog
     * and does nothing else.
     */
    private fun showInstallPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle(l10n(R.string.l10n_update_available_title))
            .setMessage(l10n(R.string.l10n_update_allow_install))
            .setPositiveButton(l10n(R.string.l10n_ok)) { _, _ ->
                UpdateManager.openInstallPermissionSettings(this)
            }
            .setNegativeButton(l10n(R.string.l10n_update_later), null)
            .show()
    }

    fun toggleSubtitles() {
        // The flag is saved before refreshing, so the row label and the toast both show the new
        // state.
        val enabled = !prefsManager.isSubtitleEnabled()
        prefsManager.saveSubtitleEnabled(enabled)
        refreshSettingValues()
        dialogs.showToast(
            l10n(if (enabled) R.string.l10n_subtitles_enabled else R.string.l10n_subtitles_disabled)
        )
    }

    // --- Formatting ---

    internal fun l10n(id: Int, vararg args: Any?): String = AppLanguageManager.getString(id, *args)

    /**
     * Any stored value other than small, large or very_large, including null, shows the default
     * buffer label.
     */
    private fun getBufferSizeLabel(value: String?) = when (value) {
        "small" -> l10n(R.string.l10n_buffer_small)
        "large" -> l10n(R.string.l10n_buffer_large)
        "very_large" -> l10n(R.string.l10n_buffer_very_large)
        else -> l10n(R.string.l10n_buffer_default)
    }
}
