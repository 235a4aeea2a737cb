/*
 * Shows this device's MAC address and device key, a QR code, marketing and pricing text from the
 * remote config, and a two-column grid of saved playlists that the user can connect, remove or add
 * to. SecurePreferencesManager is the state that every action shares: it holds saved playlists,
 * the active playlist id, credentials and the line expiry, and each action reads it or writes it.
 * onCreate sets up views and the adapter, starts the device-info and remote-config loads, then
 * either opens the dashboard from saved credentials or runs a line activation check. The
 * activation check calls the network on a plain thread and passes the result back on the UI
 * thread. There the line's saved playlists are rebuilt, one is made active, the content caches are
 * cleared and the screen may connect. Connecting saves credentials, clears the caches and replaces
 * this screen with DashboardActivity.
 */
package com.cybevio.player.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.cybevio.player.R
import com.cybevio.player.utils.AppLanguageManager
import com.cybevio.player.utils.DeviceInfoManager
import com.cybevio.player.utils.LineActivationManager
import com.cybevio.player.utils.RemoteConfigManager
import com.cybevio.player.utils.SecureContentCache
import com.cybevio.player.utils.SecurePreferencesManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every playlist action ends in one of three ways: opening DashboardActivity and finishing,
 * running a line activation check, or rereading the saved playlists into the adapter.
 */
class PlaylistManagementActivity : AppCompatActivity() {
    
    /**
     * Created in onCreate before any other setup runs, because each later step reads or writes
     * playlists, credentials or line expiry through it.
     */
    private lateinit var prefsManager: SecurePreferencesManager
    
    // UI Components
    private lateinit var appNameText: TextView
    private lateinit var appIconImage: ImageView
    private lateinit var qrCodeImage: ImageView
    private lateinit var macAddressText: TextView
    private lateinit var deviceKeyText: TextView
    private lateinit var marketingText: TextView
    private lateinit var pricingText: TextView
    private lateinit var versionText: TextView
    private lateinit var playlistsRecycler: RecyclerView
    private lateinit var qrInstructionsText: TextView
    private lateinit var setupUrlText: TextView
    private lateinit var playlistsTitle: TextView
    /**
     * This view and the button below are nullable and only used through safe calls, so a layout
     * without the activation row still works.
     */
    private var activationStatusText: TextView? = null
    private var activationButton: Button? = null

    // Adapter
    private lateinit var playlistAdapter: PlaylistAdapter

    /**
     * Set by checkLineActivation and cleared on the UI thread at the start of
     * handleLineActivation, so only one activation request runs at a time.
     */
    private var activationInFlight: Boolean = false
    /**
     * Holds the id of a line playlist the user tapped, so the next successful auto-connect opens
     * that playlist instead of the primary one. It is cleared after every activation result,
     * whether it succeeded or failed.
     */
    private var pendingConnectPlaylistId: String? = null
    
override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_management)
        
        // Any failure to build the preferences store is rethrown, so the activity crashes rather
        // than running without the storage that every other method needs.
        try {
            prefsManager = SecurePreferencesManager(this)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
        
        // Check if we should skip auto-login (user explicitly navigated here)
        val skipAutoLogin = intent.getBooleanExtra("skip_auto_login", false)
        if (skipAutoLogin) {
            Log.d("PlaylistManagement", "Skipping auto-login - user explicitly navigated to playlist management")
        }
        
        // Must run before the steps below, because they use the lateinit views it assigns.
        initViews()

        // The version text again from the package's version name
        findViewById<TextView>(R.id.version_text).text = "v${getAppVersion()}"

        // The adapter must exist before loadPlaylists and the activation handler call
        // updatePlaylists on it.
        setupPlaylistsRecycler()
        loadRemoteConfiguration()
        setupDeviceInfo()
        setupClickListeners()
        loadPlaylists()

        // Only check auto-login if user didn't explicitly navigate here and no line playlist is active
        val hasActiveLinePlaylist = prefsManager.getSavedPlaylists().any { playlist ->
            val id = playlist.id
            // A playlist counts as a line playlist only by its "line-" id prefix. This flag is
            // computed once and used by both checks below.
            playlist.isActive && id != null && id.startsWith("line-")
        }
        // When a line playlist is active, the dashboard is not opened straight from saved
        // credentials. The activation check below runs instead and connects through
        // connectToPlaylist on success.
        if (!skipAutoLogin && !hasActiveLinePlaylist) {
            checkAutoLogin()
        }

        // Examples: with no saved playlists, activation runs with autoConnect. With only a
        // non-line active playlist, this condition is false, and checkAutoLogin has already chosen
        // between the dashboard and staying here. If checkAutoLogin finished the activity,
        // checkLineActivation returns at once because isFinishing is true.
        if (!skipAutoLogin && (prefsManager.getSavedPlaylists().isEmpty() || hasActiveLinePlaylist)) {
            checkLineActivation(showToast = false, autoConnect = true)
        }
    }
    
    /**
     * Needs all three credential values to be non-null and any playlist flagged active. It does
     * not check that the credentials belong to that playlist. On success it opens the dashboard
     * and finishes this screen.
     */
    private fun checkAutoLogin() {
        val credentials = prefsManager.getSavedCredentials()
        val hasCredentials = credentials.first != null && credentials.second != null && credentials.third != null
        val savedPlaylists = prefsManager.getSavedPlaylists()
        val hasPlaylist = savedPlaylists.any { it.isActive }
        
        if (hasCredentials && hasPlaylist) {
            // We have credentials and an active playlist, auto-navigate to dashboard
            Log.d("PlaylistManagement", "Found existing credentials and active playlist, auto-navigating to dashboard")
            val intent = Intent(this, DashboardActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            // No credentials or no active playlist, stay on playlist management
            Log.d("PlaylistManagement", "No existing credentials or active playlist found, showing playlist management")
        }
    }
    
    /**
     * Looks up every view and fills in the version, app name and icon before any data arrives.
     */
    private fun initViews() {
        appNameText = findViewById(R.id.app_name_text)
        appIconImage = findViewById(R.id.app_icon_image)
        qrCodeImage = findViewById(R.id.qr_code_image)
        macAddressText = findViewById(R.id.mac_address_text)
        deviceKeyText = findViewById(R.id.device_key_text)
        marketingText = findViewById(R.id.marketing_text)
        pricingText = findViewById(R.id.pricing_text)
        versionText = findViewById(R.id.version_text)
        playlistsRecycler = findViewById(R.id.playlists_recycler)
        activationStatusText = findViewById(R.id.activation_status_text)
        activationButton = findViewById(R.id.activation_button)

        // Set version
        versionText.text = "v${getAppVersion()}"
        
        // Try to load app name and icon dynamically, fallback to defaults on failure
        try {
            // Name and icon come from this package's application info. If either lookup throws,
            // the string resource and launcher mipmap are used instead.
            val appInfo = applicationInfo
            val appName = packageManager.getApplicationLabel(appInfo).toString()
            appNameText.text = appName
            
            // Try to load app icon
            appIconImage.setImageResource(appInfo.icon)
        } catch (e: Exception) {
            // Fallback to defaults if dynamic loading fails
            appNameText.text = getString(R.string.app_name)
            appIconImage.setImageResource(R.mipmap.ic_launcher)
        }
    }
    
    /**
     * Returns "1.0" when versionName is null or the package lookup throws.
     */
    private fun getAppVersion(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }
    
    private fun setupDeviceInfo() {
        // The MAC and key are read on the IO dispatcher and the text views are set on Main.
        // Because lifecycleScope is used, the work is cancelled if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val macAddress = DeviceInfoManager.getMacAddress(this@PlaylistManagementActivity)
            val deviceKey = DeviceInfoManager.generateDeviceKey(this@PlaylistManagementActivity)
            
            withContext(Dispatchers.Main) {
                macAddressText.text = macAddress
                deviceKeyText.text = deviceKey
            }
        }
    }
    
    /**
     * The callback's views are touched only inside runOnUiThread. QR choice: useCustomQrImage
     * false gives a generated code; true with an empty URL also gives a generated code; true with
     * a URL loads that image, and any failure falls back to a generated code.
     */
    private fun loadRemoteConfiguration() {
        // Load configuration from remote source
        RemoteConfigManager.loadConfiguration(this) { config ->
            runOnUiThread {
                Log.d("PlaylistManagement", "Remote config loaded: useCustomQrImage=${config.useCustomQrImage}, customQrImageUrl=${config.customQrImageUrl}")
                
                // Show/hide marketing text section based on remote config
                if (config.showMarketingText) {
                    marketingText.text = config.marketingText
                    marketingText.visibility = View.VISIBLE
                } else {
                    marketingText.visibility = View.GONE
                }
                
                if (config.showPricing) {
                    pricingText.text = config.pricingText
                    pricingText.visibility = View.VISIBLE
                } else {
                    pricingText.visibility = View.GONE
                }
                
                // Load QR code
                if (!config.useCustomQrImage) {
                    // Generate QR code from device info if custom QR is disabled
                    Log.d("PlaylistManagement", "Using generated QR code")
                    generateQrCode()
                } else {
                    // Use custom QR image from URL
                    Log.d("PlaylistManagement", "QR code enabled in config")
                    if (config.customQrImageUrl.isNotEmpty()) {
                        Log.d("PlaylistManagement", "Loading custom QR from URL: ${config.customQrImageUrl}")
                        // This catch covers only exceptions thrown while starting the load.
                        // Failures during the download arrive later through onLoadFailed.
                        try {
                            loadCustomQrImage(config.customQrImageUrl)
                        } catch (e: Exception) {
                            Log.e("PlaylistManagement", "Failed to load custom QR, generating instead", e)
                            generateQrCode()
                        }
                    } else {
                        // Fallback to generated QR if custom URL is empty
                        Log.d("PlaylistManagement", "No custom QR URL, generating QR code")
                        generateQrCode()
                    }
                }
            }
        }
    }
    
    /**
     * Glide delivers the image into a CustomTarget tied to this activity. A successful load shows
     * the drawable, and a failed one regenerates the device QR code.
     */
    fun loadCustomQrImage(imageUrl: String) {
        // Load custom QR image from URL using Glide
        Log.d("PlaylistManagement", "Attempting to load custom QR image from: $imageUrl")
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                Glide.with(this@PlaylistManagementActivity)
                    .load(imageUrl)
                    .into(object : CustomTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            Log.d("PlaylistManagement", "Custom QR image loaded successfully")
                            qrCodeImage.setImageDrawable(resource)
                            qrCodeImage.visibility = View.VISIBLE
                        }
                        
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                        
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            Log.e("PlaylistManagement", "Failed to load custom QR image, generating QR code instead")
                            // Generate QR code as fallback
                            generateQrCode()
                        }
                    })
            } catch (e: Exception) {
                Log.e("PlaylistManagement", "Error loading custom QR image, generating QR code instead", e)
                // Generate QR code as fallback
                generateQrCode()
            }
        }
    }
    
    /**
     * Builds a QR code on the IO dispatcher whose payload has the form "MAC:<mac>|KEY:<key>". It
     * is shown on Main, and the image is hidden if any step throws.
     */
    fun generateQrCode() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val macId = DeviceInfoManager.getMacAddress(this@PlaylistManagementActivity)
                val deviceKey = DeviceInfoManager.generateDeviceKey(this@PlaylistManagementActivity)
                val xcInfos = "MAC:$macId|KEY:$deviceKey"
                
                val qrCodeWriter = QRCodeWriter()
                val size = 512
                // 512 is the requested size. The matrix's own width and height are read back below
                // instead of assuming 512.
                val bitMatrix: BitMatrix = qrCodeWriter.encode(xcInfos, BarcodeFormat.QR_CODE, size, size)
                
                val width = bitMatrix.width
                val height = bitMatrix.height
                // RGB_565 is enough because every pixel is pure black or white. For a 512 by 512
                // matrix, the loop below makes 262,144 setPixel calls, all off the main thread.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                
                for (x in 0 until width) {
                    for (y in 0 until height) {
                        bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
                
                withContext(Dispatchers.Main) {
                    qrCodeImage.setImageBitmap(bitmap)
                    qrCodeImage.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                Log.e("PlaylistManagement", "Error generating QR code", e)
                withContext(Dispatchers.Main) {
                    // Hide QR code image on error
                    qrCodeImage.visibility = View.GONE
                }
            }
        }
    }
    
    /**
     * The adapter starts empty and is filled by loadPlaylists. Adding a playlist opens
     * LoginActivity without finishing, so this screen stays on the back stack.
     */
    private fun setupPlaylistsRecycler() {
        playlistAdapter = PlaylistAdapter(
            playlists = emptyList(),
            onAddPlaylistClick = {
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            },
            onConnectClick = { playlist ->
                handlePlaylistConnect(playlist)
            },
            onRemoveClick = { playlist ->
                handlePlaylistRemove(playlist)
            }
        )
        
        // Two columns. For example, three playlists fill one full row and half of a second.
        val layoutManager = GridLayoutManager(this, 2)
        playlistsRecycler.layoutManager = layoutManager
        playlistsRecycler.adapter = playlistAdapter
        
        // Enable focus for TV navigation
        playlistsRecycler.isFocusable = true
        playlistsRecycler.isFocusableInTouchMode = true
        // FOCUS_AFTER_DESCENDANTS lets the recycler take focus itself only when none of its
        // children accepts it.
        playlistsRecycler.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
    }
    
    /**
     * Line playlists are never connected directly. Tapping one remembers its id and reruns
     * activation with autoConnect, so the connect uses fresh server data. An active non-line
     * playlist opens the dashboard without saving credentials again.
     */
    fun handlePlaylistConnect(playlist: SecurePreferencesManager.XtreamPlaylist) {
        val playlistId = playlist.id
        if (playlistId != null && playlistId.startsWith("line-")) {
            pendingConnectPlaylistId = playlistId
            checkLineActivation(showToast = true, autoConnect = true)
            return
        }
        if (playlist.isActive) {
            // Already connected, navigate to dashboard
            val intent = Intent(this, DashboardActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            // Connect to playlist
            connectToPlaylist(playlist)
        }
    }
    
    /**
     * Marks the playlist active and saves its server, user and password, then clears memory and
     * disk caches so the dashboard does not show the previous playlist's content. Finishes this
     * screen.
     */
    private fun connectToPlaylist(playlist: SecurePreferencesManager.XtreamPlaylist) {
        prefsManager.setActivePlaylist(playlist.id)
        prefsManager.saveCredentials(playlist.serverUrl, playlist.username, playlist.password)
        
        // Clear caches and navigate directly to dashboard
        SecureContentCache.clearCache()
        SecureContentCache.clearDiskCache(this)
        
        // Navigate to dashboard
        val intent = Intent(this, DashboardActivity::class.java)
        startActivity(intent)
        finish()
    }
    
    /**
     * Removal always goes through a confirmation dialog; nothing is deleted until the positive
     * button is pressed.
     */
    fun handlePlaylistRemove(playlist: SecurePreferencesManager.XtreamPlaylist) {
        showRemoveConfirmation(playlist)
    }
    
    private fun showRemoveConfirmation(playlist: SecurePreferencesManager.XtreamPlaylist) {
        // The negative button has no listener, so it only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle(AppLanguageManager.getString(R.string.l10n_remove_playlist))
            .setMessage(AppLanguageManager.getString(R.string.l10n_remove_playlist_confirm))
            .setPositiveButton(AppLanguageManager.getString(R.string.l10n_remove)) { _, _ ->
                removePlaylist(playlist)
            }
            .setNegativeButton(AppLanguageManager.getString(R.string.l10n_cancel), null)
            .show()
    }
    
    private fun removePlaylist(playlist: SecurePreferencesManager.XtreamPlaylist) {
        Log.d("PlaylistManagement", "Removing playlist: ${playlist.username} (ID: ${playlist.id})")
        
        // If the removed playlist was the active one, its credentials and cached content are
        // dropped too. Otherwise the current connection is left as it was.
        prefsManager.removePlaylist(playlist.id)
        if (playlist.isActive) {
            Log.d("PlaylistManagement", "Removed playlist was active, clearing credentials and cache")
            prefsManager.clearCredentials()
            // Clear cache when active playlist is removed
            SecureContentCache.clearCache()
            SecureContentCache.clearDiskCache(this)
        }
        
        Log.d("PlaylistManagement", "Refreshing playlist list")
        
        // Force UI update
        val updatedPlaylists = prefsManager.getSavedPlaylists()
        Log.d("PlaylistManagement", "Updated playlists count: ${updatedPlaylists.size}")
        runOnUiThread {
            playlistAdapter.updatePlaylists(updatedPlaylists)
            Log.d("PlaylistManagement", "UI updated with ${updatedPlaylists.size} playlists")
        }
        
        Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_playlist_removed, playlist.username), Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Saves a copy of the playlist flagged inactive, clears credentials and both caches, then
     * reloads the grid from preferences.
     */
    private fun disconnectPlaylist(playlist: SecurePreferencesManager.XtreamPlaylist) {
        // Mark playlist as inactive instead of replacing it
        val inactivePlaylist = playlist.copy(isActive = false)
        prefsManager.savePlaylist(inactivePlaylist)
        prefsManager.clearCredentials()
        
        // Clear cache when disconnecting
        SecureContentCache.clearCache()
        SecureContentCache.clearDiskCache(this)
        
        // Refresh the playlist list to update UI
        loadPlaylists()
    }
    
    /**
     * Same dialog pattern as removal, but the positive button calls disconnectPlaylist.
     */
    private fun showDisconnectConfirmation(playlist: SecurePreferencesManager.XtreamPlaylist) {
        AlertDialog.Builder(this)
            .setTitle(AppLanguageManager.getString(R.string.l10n_disconnect_playlist))
            .setMessage(AppLanguageManager.getString(R.string.l10n_disconnect_playlist_confirm))
            .setPositiveButton(AppLanguageManager.getString(R.string.l10n_disconnect)) { _, _ ->
                disconnectPlaylist(playlist)
            }
            .setNegativeButton(AppLanguageManager.getString(R.string.l10n_cancel), null)
            .show()
    }
    
    private fun setupClickListeners() {
        // QR image gets an empty click handler
        qrCodeImage.setOnClickListener { }
        
        // Ensure marketing panel can receive focus as a whole
        val marketingPanel = findViewById<LinearLayout>(R.id.bottom_marketing_panel)
        marketingPanel?.apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }

        // A manual check passes autoConnect false. A success only updates the status text and
        // shows a toast, and does not leave this screen.
        activationButton?.setOnClickListener {
            checkLineActivation(showToast = true, autoConnect = false)
        }
    }

    /**
     * Returns without doing anything while a request is in flight or the activity is finishing.
     * The MAC and key are read on the calling thread. The network call runs on a new Thread, and
     * its result is handled on the UI thread. The button stays disabled until that result arrives.
     */
    private fun checkLineActivation(showToast: Boolean, autoConnect: Boolean) {
        if (activationInFlight || isFinishing) {
            return
        }
        activationInFlight = true
        activationStatusText?.text = AppLanguageManager.getString(R.string.l10n_line_activation_checking)
        activationButton?.isEnabled = false
        activationButton?.text = AppLanguageManager.getString(R.string.l10n_line_activation_checking)

        val macAddress = DeviceInfoManager.getMacAddress(this)
        val deviceKey = DeviceInfoManager.generateDeviceKey(this)

        Thread {
            val result = LineActivationManager.activate(macAddress, deviceKey)
            runOnUiThread {
                handleLineActivation(result, showToast, autoConnect)
            }
        }.start()
    }

    /**
     * The in-flight flag and button are reset before the isFinishing check, so they are restored
     * even when the result is then ignored.
     */
    private fun handleLineActivation(result: LineActivationManager.ActivationResult, showToast: Boolean, autoConnect: Boolean) {
        activationInFlight = false
        activationButton?.isEnabled = true
        activationButton?.text = AppLanguageManager.getString(R.string.l10n_line_check_activation)

        if (isFinishing) {
            return
        }

        if (result.success) {
            // Line playlist ids take the form "line-<lineId>-<playlistId>"; for example, lineId 7
            // and playlist 3 give "line-7-3". Every saved playlist whose id starts with this
            // prefix and a dash is removed before the server's list is saved again, so stale
            // entries for this line do not survive.
            val lineKeyPrefix = "line-${result.lineId}"
            // Remove previous line playlists for this line id
            prefsManager.getSavedPlaylists().forEach { playlist ->
                val id = playlist.id ?: return@forEach
                // The dash after the prefix keeps lines apart. For example, prefix "line-7-"
                // matches "line-7-3" but not "line-70-1".
                if (id.startsWith("$lineKeyPrefix-")) {
                    prefsManager.removePlaylist(id)
                }
            }

            // Each server playlist is saved inactive with a 0 timestamp. The one whose id equals
            // primaryPlaylistId is picked as active, and a null id never matches.
            var activePlaylistId: String? = null
            result.playlists.forEach { playlist ->
                val playlistId = "$lineKeyPrefix-${playlist.id}"
                val xtreamPlaylist = SecurePreferencesManager.XtreamPlaylist(
                    playlistId,
                    playlist.name,
                    playlist.serverUrl,
                    playlist.username,
                    playlist.password,
                    false,
                    0L,
                    playlist.type
                )
                prefsManager.savePlaylist(xtreamPlaylist)
                if (playlist.id != null && playlist.id == result.primaryPlaylistId) {
                    activePlaylistId = playlistId
                }
            }

            // Fall back to the first playlist when no primary one matched
            if (activePlaylistId == null && result.playlists.isNotEmpty()) {
                // For example, if the primary id is 9 but the server returned ids 3 and 4,
                // "line-7-3" becomes active.
                activePlaylistId = "$lineKeyPrefix-${result.playlists[0].id}"
            }
            activePlaylistId?.let { prefsManager.setActivePlaylist(it) }

            // Clear caches to pick up the new playlists/live stream URLs immediately
            SecureContentCache.clearCache()
            SecureContentCache.clearDiskCache(this)

            // The grid is refreshed from preferences before the expiry is saved.
            loadPlaylists()
            prefsManager.saveLineExpiresAt(result.expiresAt)
            // The pending id is read and cleared before branching, so one tap is honoured by one
            // result only.
            val pendingPlaylistId = pendingConnectPlaylistId
            pendingConnectPlaylistId = null

            if (autoConnect) {
                // The target is the tapped id if any, otherwise the active id, looked up in the
                // list just saved. If the lookup fails, a playlist is built from the first server
                // entry. For example, a pending "line-7-5" that the server no longer returns
                // becomes "line-7-3".
                val targetId = pendingPlaylistId ?: activePlaylistId
                val targetPlaylist = targetId?.let { id ->
                    prefsManager.getSavedPlaylists().firstOrNull { it.id == id }
                } ?: result.playlists.firstOrNull()?.let { fallback ->
                    SecurePreferencesManager.XtreamPlaylist(
                        "$lineKeyPrefix-${fallback.id}",
                        fallback.name,
                        fallback.serverUrl,
                        fallback.username,
                        fallback.password,
                        false,
                        0L,
                        fallback.type
                    )
                }
                // With no target, as happens for an empty server list, nothing more happens and
                // the status text keeps the checking message.
                if (targetPlaylist != null) {
                    activationStatusText?.text = AppLanguageManager.getString(R.string.l10n_line_activation_success)
                    connectToPlaylist(targetPlaylist)
                    return
                }
            } else {
                activationStatusText?.text = AppLanguageManager.getString(R.string.l10n_line_activation_success)
                if (showToast) {
                    Toast.makeText(this, AppLanguageManager.getString(R.string.l10n_line_activation_success), Toast.LENGTH_LONG).show()
                }
                return
            }
        } else {
            // errorCode is checked before the status code, so an "expired" error with status 404
            // shows the trial-expired message. Both "no_playlist" and a 404 show the waiting
            // message.
            val message = when {
                "expired" == result.errorCode -> {
                    AppLanguageManager.getString(R.string.l10n_trial_expired)
                }
                "no_playlist" == result.errorCode -> {
                    AppLanguageManager.getString(R.string.l10n_line_activation_waiting)
                }
                result.statusCode == 404 -> {
                    AppLanguageManager.getString(R.string.l10n_line_activation_waiting)
                }
                else -> {
                    AppLanguageManager.getString(R.string.l10n_line_activation_failed, result.error)
                }
            }
            activationStatusText?.text = message
            // A 403 or 404 clears the expiry and removes every "line-" playlist, for all lines,
            // not just one. Credentials and caches are cleared only when at least one such
            // playlist was actually removed.
            if (result.statusCode == 403 || result.statusCode == 404) {
                prefsManager.clearLineExpiresAt()
                var removedLinePlaylist = false
                prefsManager.getSavedPlaylists().forEach { playlist ->
                    val id = playlist.id ?: return@forEach
                    if (id.startsWith("line-")) {
                        prefsManager.removePlaylist(id)
                        removedLinePlaylist = true
                    }
                }
                if (removedLinePlaylist) {
                    prefsManager.clearCredentials()
                    SecureContentCache.clearCache()
                    SecureContentCache.clearDiskCache(this)
                    loadPlaylists()
                }
            }
            pendingConnectPlaylistId = null
            if (showToast) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * Always reads a fresh list from preferences, so it can follow any save or remove. Both
     * branches hand the result to the adapter.
     */
    private fun loadPlaylists() {
        val playlists = prefsManager.getSavedPlaylists()
        android.util.Log.d("PlaylistManagement", "Loading playlists: found ${playlists.size} playlists")
        playlists.forEach { playlist ->
            android.util.Log.d("PlaylistManagement", "Playlist: ${playlist.username} (ID: ${playlist.id}, Active: ${playlist.isActive})")
        }
        
        if (playlists.isNotEmpty()) {
            playlistAdapter.updatePlaylists(playlists)
        } else {
            // Add button will be shown by the adapter when playlists list is empty
            android.util.Log.d("PlaylistManagement", "No playlists found, updating adapter with empty list")
            playlistAdapter.updatePlaylists(emptyList())
        }
    }
}
