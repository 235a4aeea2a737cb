/*
 * Runs the login screen: it binds the layout's fields, fills them from remote configuration or
 * from test values, and on a login press checks the credentials against one or more servers inside
 * a coroutine. onCreate calls initViews first because loadSavedCredentials, setupClickListeners
 * and loadRemoteConfiguration all touch the lateinit views it assigns. A successful check stores
 * the credentials, saves a new playlist named after the server host, marks it active and opens
 * DashboardActivity. A failed check shows a dialog with a retry button. While a check runs, a
 * runnable that reposts itself on the main-thread handler animates dots on the login button.
 */
package com.cybevio.player.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.cybevio.player.R
import com.cybevio.player.data.network.PlaylistParser
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.RemoteConfigManager
import com.cybevio.player.utils.SecurePreferencesManager

import java.util.UUID

import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    /**
     * All lateinit views and prefsManager are assigned in initViews; reading any of them before
     * onCreate reaches that call throws UninitializedPropertyAccessException.
     */
    private lateinit var prefsManager: SecurePreferencesManager
    private lateinit var serverUrlInput: EditText
    private lateinit var serverUrlContainer: LinearLayout
    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var passwordVisibilityToggle: ImageButton
    private lateinit var loginButton: Button
    private lateinit var helpButton: Button

    // Loading animation
    private val loadingHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the runnable that is currently animating, so stopLoadingAnimation can cancel it; null
     * while no animation is running.
     */
    private var loadingAnimationRunnable: Runnable? = null

    /**
     * Any exception from building the secure store is rethrown unchecked, so onCreate fails at
     * once instead of leaving prefsManager unassigned.
     */
    private fun securePrefs(context: Context): SecurePreferencesManager {
        try {
            return SecurePreferencesManager(context)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    /**
     * Hides the status and navigation bars; with the sticky flag, a swipe shows them only for a
     * moment. onWindowFocusChanged applies the flags again because the system can clear them while
     * the window is out of focus.
     */
    @Suppress("DEPRECATION")
    private fun enableImmersiveMode() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window background is cleared and the decor view painted a fixed dark colour, so that
        // colour shows behind the layout.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.decorView.setBackgroundColor(Color.parseColor("#0A1929"))

        enableImmersiveMode()
        setContentView(R.layout.activity_login)

        // Resize mode shrinks the layout when the keyboard opens, keeping the lower fields
        // reachable; the hidden state stops the keyboard from opening on entry.
        window.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    or android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )

        // The safe call skips this block if the layout has no back button; taking focus here puts
        // the first D-pad focus on the button rather than on a text field.
        findViewById<View>(R.id.login_back_button)?.apply {
            setOnClickListener { finish() }
            requestFocus()
        }

        // Order matters: views must be bound before saved values are written into them, and the
        // remote callback may later overwrite the URL field that loadSavedCredentials filled.
        initViews()
        loadSavedCredentials()
        setupClickListeners()
        loadRemoteConfiguration()
    }

    private fun initViews() {
        serverUrlInput = findViewById(R.id.server_url_input)
        serverUrlContainer = findViewById(R.id.server_url_container)
        usernameInput = findViewById(R.id.username_input)
        passwordInput = findViewById(R.id.password_input)
        passwordVisibilityToggle = findViewById(R.id.password_visibility_toggle)
        loginButton = findViewById(R.id.login_button)
        helpButton = findViewById(R.id.help_button)
        prefsManager = securePrefs(this)

        // Initially hide server URL field (will be shown based on remote config)
        serverUrlContainer.visibility = View.GONE

        setupFocusNavigation()
        setAppName()
        setupLoginButtonEffects()
    }

    /**
     * Runs each time the window regains focus, for example after the error dialog closes, and
     * reapplies the fullscreen flags.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enableImmersiveMode()
    }

    private fun loadRemoteConfiguration() {
        // The URL field is hidden only when the config asks for it and also supplies a URL. For
        // example, hideServerUrlInput=true with an empty serverUrl still shows the field, so the
        // user is never left without a URL to submit. The help button is hidden in every case.
        RemoteConfigManager.loadConfiguration(this) { config ->
            Log.d("LoginActivity", "Config loaded: hideServerUrlInput=${config.hideServerUrlInput}")

            // Show or hide server URL input based on configuration
            if (config.hideServerUrlInput && config.serverUrl.isNotEmpty()) {
                // Hide the container (URL is pre-configured)
                Log.d("LoginActivity", "Hiding server URL input")
                serverUrlContainer.visibility = View.GONE
            } else {
                // Show the container (user must enter URL)
                Log.d("LoginActivity", "Showing server URL input")
                serverUrlContainer.visibility = View.VISIBLE
            }

            // Pre-fill server URL if available
            if (config.serverUrl.isNotEmpty()) {
                serverUrlInput.setText(config.serverUrl)
            }
            helpButton.visibility = View.GONE
        }
    }

    private fun loadSavedCredentials() {
        // Reads the configuration synchronously at creation time, before loadRemoteConfiguration
        // asks for a fresh copy.
        val config = RemoteConfigManager.getConfig()

        // In testing mode each field is filled only when its test value is non-empty; any field
        // with an empty value keeps what it had.
        if (config.testingMode) {
            // Load test credentials (only if testing mode is enabled)
            Log.d("LoginActivity", "⚠️ Testing mode enabled - loading test credentials")
            if (config.testServerUrl.isNotEmpty()) {
                serverUrlInput.setText(config.testServerUrl)
            }
            if (config.testUsername.isNotEmpty()) {
                usernameInput.setText(config.testUsername)
            }
            if (config.testPassword.isNotEmpty()) {
                passwordInput.setText(config.testPassword)
            }
        } else {
            // Fields start empty; saved credentials are not loaded
            Log.d("LoginActivity", "Login fields start empty for security")

            // Pre-populate server URL if available in remote config
            val serverUrlFromConfig = RemoteConfigManager.getServerUrl()
            // Outside testing mode only the URL is pre-filled, so the username and password always
            // start blank.
            if (serverUrlFromConfig.isNotEmpty()) {
                serverUrlInput.setText(serverUrlFromConfig)
                Log.d("LoginActivity", "Loaded server URL from remote config")
            }
        }
    }

    private fun performLogin() {
        // All three values are trimmed, the password included, so leading and trailing spaces are
        // dropped before they are sent and saved.
        val serverUrl = serverUrlInput.text.toString().trim()
        val username = usernameInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()

        // Basic field validation
        if (serverUrl.isEmpty() || username.isEmpty() || password.isEmpty()) {
            Log.w("LoginActivity", "Please fill in all fields")
            Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_fill_all_fields), Toast.LENGTH_SHORT).show()
            return
        }

        // Disable button and show loading state
        loginButton.isEnabled = false
        loginButton.alpha = 0.6f
        loginButton.text = AppLanguageManager.getString(R.string.l10n_verifying)

        // Start loading animation (dots animation)
        startLoadingAnimation()

        // Normal validation using user-provided server
        if (serverUrl.isNotEmpty() && username.isNotEmpty() && password.isNotEmpty()) {
            // Use coroutines for asynchronous authentication
            lifecycleScope.launch {
                // Build server list: all servers from config OR user-provided server
                val servers = RemoteConfigManager.getAllServerUrls()
                // When the config lists servers, only those are tried and the typed URL serves
                // just to pass the empty check. For example, with two configured servers and a
                // third typed in, two servers are tried and the error reports 2.
                val allServerUrls = if (servers.isEmpty()) {
                    Log.d("LoginActivity", "Using user-provided server: $serverUrl")
                    listOf(serverUrl) // Just try the single server the user entered
                } else {
                    Log.d("LoginActivity", "Using ${servers.size} servers from remote config: $servers")
                    servers
                }

                // Use backup authentication method to try all servers
                val (success, workingServer) = PlaylistParser().validateXtreamAuthWithBackup(
                    allServerUrls,
                    username,
                    password
                )

                // The catch covers saving the credentials, building the playlist and navigating;
                // its message is passed through showDetailedAuthError's wording map.
                try {
                    if (success && workingServer != null) {
                        Log.d("LoginActivity", "Authentication successful with server: $workingServer")

                        // Save credentials
                        prefsManager.saveCredentials(
                            serverUrl = workingServer,
                            username = username,
                            password = password
                        )

                        // Create playlist entry and persist it immediately
                        val newPlaylistId = UUID.randomUUID().toString()
                        val startIdx = workingServer.indexOf("//")
                        val hostOnly = if (startIdx >= 0) workingServer.substring(startIdx + 2) else workingServer
                        val portIdx = hostOnly.indexOf(':')
                        val finalHost = if (portIdx >= 0) hostOnly.substring(0, portIdx) else hostOnly
                        val slashIdx = finalHost.indexOf('/')
                        val name = if (slashIdx >= 0) finalHost.substring(0, slashIdx) else finalHost
                        val playlist = SecurePreferencesManager.XtreamPlaylist(
                            id = newPlaylistId,
                            name = name,
                            serverUrl = workingServer,
                            username = username,
                            password = password,
                            type = "xtream"
                        )
                        // The playlist is saved before it is made active, so the active id always
                        // points at a stored entry.
                        prefsManager.savePlaylist(playlist)
                        prefsManager.setActivePlaylist(newPlaylistId)

                        // Navigate to Dashboard
                        val intent = Intent(this@LoginActivity, DashboardActivity::class.java)
                        // The animation is stopped before the activity finishes, so the runnable
                        // stops reposting against this button. The return@launch below skips the
                        // button reset that failures use.
                        stopLoadingAnimation()
                        startActivity(intent)
                        finish()
                        return@launch
                    } else {
                        Log.e("LoginActivity", "Authentication failed with all ${allServerUrls.size} servers")
                        // The localized message is formatted with the number of servers that were
                        // tried.
                        showDetailedAuthError(AppLanguageManager.getString(R.string.l10n_auth_failed_all, allServerUrls.size))
                    }
                } catch (e: Exception) {
                    Log.e("LoginActivity", "Login error: ${e.message}")
                    showDetailedAuthError(AppLanguageManager.getString(R.string.l10n_connection_error, e.message))
                }

                // Stop loading animation and re-enable button
                stopLoadingAnimation()
                loginButton.isEnabled = true
                loginButton.alpha = 1.0f
                loginButton.text = AppLanguageManager.getString(R.string.l10n_log_in)
            }
        } else {
            // Reset button state on validation failure
            runOnUiThread {
                stopLoadingAnimation()
                loginButton.isEnabled = true
                loginButton.alpha = 1.0f
                loginButton.text = AppLanguageManager.getString(R.string.l10n_log_in)
                Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_fill_all_fields), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupClickListeners() {
        loginButton.setOnClickListener { performLogin() }

        helpButton.setOnClickListener {
            Log.d("LoginActivity", "Help functionality disabled")
        }

        setupPasswordVisibilityToggle()
    }

    private fun setupFocusNavigation() {
        // Only vertical links among the three fields are set; moves past either end fall back to
        // the default focus search.
        serverUrlInput.nextFocusDownId = R.id.username_input
        usernameInput.nextFocusUpId = R.id.server_url_input
        usernameInput.nextFocusDownId = R.id.password_input
        passwordInput.nextFocusUpId = R.id.username_input
    }

    private fun setupLoginButtonEffects() {
        loginButton.setTextColor(Color.WHITE)
    }

    // Setup password visibility toggle
    private fun setupPasswordVisibilityToggle() {
        // The flag lives in the closure, so it is shared by the click and key handlers below and
        // starts as hidden.
        var isPasswordVisible = false

        val togglePasswordVisibility = {
            isPasswordVisible = !isPasswordVisible

            if (isPasswordVisible) {
                // Show password
                passwordInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                passwordVisibilityToggle.setImageResource(R.drawable.ic_visibility)
                Log.d("LoginActivity", "Password visibility: VISIBLE")
            } else {
                // Hide password
                passwordInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                passwordVisibilityToggle.setImageResource(R.drawable.ic_visibility_off)
                Log.d("LoginActivity", "Password visibility: HIDDEN")
            }

            // Maintain cursor position
            passwordInput.setSelection(passwordInput.text.length)
        }

        passwordVisibilityToggle.setOnClickListener {
            togglePasswordVisibility()
        }

        // D-pad center key support
        passwordVisibilityToggle.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        togglePasswordVisibility()
                        true
                    }
                    else -> false
                }
            } else false
        }
    }

    private fun setAppName() {}

    fun showDetailedAuthError(message: String) {
        // Checks run in order and are case-sensitive, and the first match wins. For example,
        // "connect timeout" maps to the not-responding text, while "Timeout" with a capital passes
        // through unchanged. Any message without a match is shown as it is.
        val friendlyMessage = when {
            message.contains("Unable to resolve host") -> AppLanguageManager.getString(R.string.l10n_cannot_connect_server)
            message.contains("timeout") -> AppLanguageManager.getString(R.string.l10n_server_not_responding)
            message.contains("Connection refused") || message.contains("Connection reset") -> AppLanguageManager.getString(R.string.l10n_server_refused)
            else -> message
        }

        // The dialog is built on the UI thread. Retry calls performLogin again, which reads the
        // fields afresh and checks them again.
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle(AppLanguageManager.getString(R.string.l10n_login_failed))
                .setMessage(friendlyMessage)
                .setPositiveButton(AppLanguageManager.getString(R.string.l10n_ok)) { dialog, _ ->
                    dialog.dismiss()
                }
                .setNegativeButton(AppLanguageManager.getString(R.string.l10n_retry)) { _, _ ->
                    performLogin()
                }
                .setCancelable(true)
                .show()
        }

        Log.e("LoginActivity", friendlyMessage)
    }

    /**
     * Start animated dots on login button during authentication
     */
    private fun startLoadingAnimation() {
        // The counter is local to each start, so the first frame has one filled dot. Frames cycle
        // every 400 ms as 1 to "●○○", 2 to "●●○", 3 to "●●●" and 0 to "○○○".
        var dotCount = 0
        loadingAnimationRunnable = object : Runnable {
            override fun run() {
                dotCount = (dotCount + 1) % 4
                val dots = "●".repeat(dotCount) + "○".repeat(3 - dotCount)
                loginButton.text = AppLanguageManager.getString(R.string.l10n_verifying_animation, dots)
                loadingHandler.postDelayed(this, 400) // Update every 400ms
            }
        }
        // The first frame is posted at once, replacing the "verifying" text almost immediately.
        loadingHandler.post(loadingAnimationRunnable!!)
    }

    /**
     * Stop loading animation
     */
    fun stopLoadingAnimation() {
        // Removing the pending post ends the loop, and clearing the field makes a second call do
        // nothing. The button text is not restored here, so callers set it themselves.
        loadingAnimationRunnable?.let {
            loadingHandler.removeCallbacks(it)
            loadingAnimationRunnable = null
        }
    }

    /**
     * Restarts the loading state for a fallback-server attempt (not called from this class)
     */
    private fun tryFallbackServers() {
        lifecycleScope.launch {
            try {
                stopLoadingAnimation()
                loginButton.text = AppLanguageManager.getString(R.string.l10n_verifying_animation, "●○○")
                startLoadingAnimation()
            } catch (e: Exception) {
                Log.e("LoginActivity", "Fallback servers failed: ${e.message}")
                stopLoadingAnimation()
                loginButton.isEnabled = true
                loginButton.alpha = 1.0f
                loginButton.text = AppLanguageManager.getString(R.string.l10n_log_in)
                showDetailedAuthError(AppLanguageManager.getString(R.string.l10n_fallback_servers_failed))
            }
        }
    }
}
