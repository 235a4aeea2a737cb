/*
 * Fetches a JSON settings document over HTTP, turns it into an AppConfig and keeps it as the
 * process-wide current configuration that every getter reads. loadConfiguration runs
 * fetchConfigFromRemote on a background coroutine. It stores the result in currentConfig and then
 * hands it to the optional callback on the main thread. refreshConfiguration only delegates to
 * loadConfiguration. fetchConfigFromRemote turns an HTTP error, a parse error or any other
 * exception into a built-in fallback config instead of throwing, so a failed fetch still replaces
 * currentConfig. Until the first load finishes, the getters return AppConfig's own defaults.
 */
package com.cybevio.player.utils

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object RemoteConfigManager {
    
    private const val TAG = "RemoteConfigManager"
    private const val CONFIG_URL = "https://config.example/api/player/config"
    private const val USE_LOCAL_FALLBACK = true
    private const val TIMEOUT_SECONDS = 15L
    
    /**
     * One shared client for every fetch, with the same limit applied separately to connecting and
     * to reading.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
    
    /**
     * Holds every setting the player reads from the remote document. The defaults here are what
     * currentConfig holds before any load completes.
     */
    data class AppConfig(
        val serverUrl: String = "",
        val backupServerUrls: List<String> = emptyList(), // Support multiple backup servers
        val hideServerUrlInput: Boolean = true,
        val showMarketingText: Boolean = true,
        val marketingText: String = "THIS PLAYER IS ONLY FOR EXAMPLETV USERS",
        val showPricing: Boolean = true,
        val pricingText: String = "65£ For 1 Year | 24h Free Trial | WhatsApp: +1 555 0100",
        val qrSetupUrl: String = "https://setup.example",
        val qrInstructions: String = "Scan the QR code to add your playlist",
        val useCustomQrImage: Boolean = false,
        val customQrImageUrl: String = "",
        val amplitudeApiKey: String = "",  // Amplitude API key
        val testingMode: Boolean = false,           // Enable testing mode
        val testUsername: String = "",              // Test account username
        val testPassword: String = "",              // Test account password
        val testServerUrl: String = ""              // Test account server
    )
    
    /**
     * Shared state behind all getters. It is replaced as a whole, never edited field by field, and
     * only on the success path of loadConfiguration.
     */
    private var currentConfig = AppConfig()
    
    /** Each call hands its own result to its own callback. */
    fun loadConfiguration(context: Context, callback: ((AppConfig) -> Unit)? = null) {
        // Each call builds a fresh scope on the IO dispatcher, which keeps the blocking network
        // call off the main thread. Overlapping calls run independently, and whichever finishes
        // last decides currentConfig.
        CoroutineScope(Dispatchers.IO).launch {
            val remoteConfig = try {
                // Try to fetch from remote first
                fetchConfigFromRemote()
            } catch (e: Exception) {
                Log.e(TAG, "Error loading configuration", e)
                // On this path currentConfig is left unchanged and the callback receives whatever
                // it already held.
                withContext(Dispatchers.Main) {
                    callback?.invoke(currentConfig) // Fall back to the current config
                }
                return@launch
            }
            
            // The write happens on the IO thread before the switch to Main. Getters called from
            // inside the callback therefore already see the new values.
            currentConfig = remoteConfig
            
            withContext(Dispatchers.Main) {
                callback?.invoke(remoteConfig)
                Log.i(TAG, "Configuration loaded successfully")
            }
        }
    }
    
    /**
     * Blocks on OkHttp's synchronous execute even though it is a suspend function, so it must run
     * on a background thread, as loadConfiguration arranges. It never throws an Exception to its
     * caller; every failure returns getLocalFallbackConfig().
     */
    suspend fun fetchConfigFromRemote(): AppConfig {
        try {
            // The address goes through makerUrl, so setting the system property redirects this
            // request without code changes.
            val request = Request.Builder()
                .url(makerUrl(CONFIG_URL))
                .addHeader("User-Agent", "VPPlayer-Android/1.2.0")
                .addHeader("Cache-Control", "no-cache")
                .build()
            
            val response = httpClient.newCall(request).execute()
            
            if (!response.isSuccessful) {
                Log.w(TAG, "Failed to fetch config: HTTP ${response.code}")
                // The unread response is closed before returning, which releases its connection.
                response.close()
                return getLocalFallbackConfig()
            }
            
            // string() reads and closes the body. A missing body becomes "", which JSONObject
            // rejects, so that case ends in the catch block with the fallback config.
            val jsonString = response.body?.string() ?: ""
            Log.d(TAG, "Remote JSON response received (${jsonString.length} chars)")
            
            val json = JSONObject(jsonString)
            
            // Parse backup servers array
            val backupServers = mutableListOf<String>()
            val backupArray = json.optJSONArray("backup_server_urls")
            if (backupArray != null) {
                // Blank entries are dropped. For example, ["a", "", "b"] yields [a, b], and a
                // missing or non-array key leaves the list empty.
                for (i in 0 until backupArray.length()) {
                    val backupUrl = backupArray.optString(i)
                    if (backupUrl.isNotEmpty()) {
                        backupServers.add(backupUrl)
                    }
                }
            }
            
            // Keys missing from the JSON take the defaults written here, which differ from
            // AppConfig's own. For example, a missing qr_setup_url gives "" rather than the
            // data-class URL.
            val config = AppConfig(
                serverUrl = json.optString("server_url", ""),
                backupServerUrls = backupServers,
                hideServerUrlInput = json.optBoolean("hide_server_url_input", true),
                showMarketingText = json.optBoolean("show_marketing_text", true),
                marketingText = json.optString("marketing_text", "THIS PLAYER IS ONLY FOR VP PLAYER USERS"),
                showPricing = json.optBoolean("show_pricing", true),
                pricingText = json.optString("pricing_text", "VP Player"),
                qrSetupUrl = json.optString("qr_setup_url", ""),  // Optional - server provides
                qrInstructions = json.optString("qr_instructions", "Scan the QR code to add your playlist"),
                useCustomQrImage = json.optBoolean("use_custom_qr_image", false),
                customQrImageUrl = json.optString("custom_qr_image_url", ""),
                amplitudeApiKey = json.optString("amplitude_api_key", ""),  // Optional - server provides
                testingMode = json.optBoolean("testing_mode", false),  // Testing mode
                testUsername = json.optString("test_username", ""),    // Test username
                testPassword = json.optString("test_password", ""),    // Test password
                testServerUrl = json.optString("test_server_url", "")  // Test server
            )
            
            Log.d(TAG, "✅ Remote config parsed successfully:")
            Log.d(TAG, "  - Primary Server: ${config.serverUrl}")
            Log.d(TAG, "  - Backup Servers: ${config.backupServerUrls}")
            Log.d(TAG, "  - Marketing Text: ${config.marketingText}")
            Log.d(TAG, "  - Use Custom QR: ${config.useCustomQrImage}")
            Log.d(TAG, "  - QR URL: ${config.qrSetupUrl}")
            Log.d(TAG, "  - Testing Mode: ${config.testingMode}")
            
            return config
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error fetching config from remote: ${e.message}")
            Log.d(TAG, "🔄 Using local fallback configuration")
            return getLocalFallbackConfig()
        }
    }
    
    private fun getLocalFallbackConfig(): AppConfig {
        Log.d(TAG, "📱 Using local fallback config with default values")
        // Empty server and hideServerUrlInput = false mean the server URL input is not hidden.
        // Fields not named here keep AppConfig defaults, so there are no backups, testing mode is
        // off and the key is empty.
        return AppConfig(
            serverUrl = "",  // Empty server - will be set from remote config if available
            hideServerUrlInput = false,  // Let the user enter their own server
            showMarketingText = true,
            marketingText = "THIS PLAYER IS ONLY FOR VP PLAYER USERS",
            showPricing = true,
            pricingText = "VP Player",
            qrSetupUrl = "",  // Will be provided by server dynamically
            qrInstructions = "Scan the QR code to add your playlist",
            useCustomQrImage = false,
            customQrImageUrl = ""
        )
    }
    
    fun getConfig(): AppConfig = currentConfig

    fun getServerUrl(): String = currentConfig.serverUrl

    /**
     * A URL of the maker's servers; the cybevio.maker.url system property, when set, replaces its
     * scheme and host (tests and the start point it at the stand-ins on this machine).
     */
    fun makerUrl(url: String): String =
        System.getProperty("cybevio.maker.url")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: url
    
    // Get all available server URLs (primary + backups)
    fun getAllServerUrls(): List<String> {
        // Primary first, then backups in server order, with no de-duplication. For example, a
        // primary "p" and backups [p, q] give [p, p, q], while an empty primary gives just [p, q].
        val allServers = mutableListOf<String>()
        if (currentConfig.serverUrl.isNotEmpty()) {
            allServers.add(currentConfig.serverUrl)
        }
        allServers.addAll(currentConfig.backupServerUrls)
        return allServers
    }
    
    // Get just the backup server URLs
    fun getBackupServerUrls(): List<String> = currentConfig.backupServerUrls
    
    fun shouldHideServerUrlInput(): Boolean = currentConfig.hideServerUrlInput
    
    fun shouldShowMarketingText(): Boolean = currentConfig.showMarketingText
    
    fun getMarketingText(): String = currentConfig.marketingText
    
    fun shouldShowPricing(): Boolean = currentConfig.showPricing
    
    fun getPricingText(): String = currentConfig.pricingText
    
    fun getQrSetupUrl(): String = currentConfig.qrSetupUrl
    
    fun getQrInstructions(): String = currentConfig.qrInstructions
    
    fun shouldUseCustomQrImage(): Boolean = currentConfig.useCustomQrImage
    
    fun getCustomQrImageUrl(): String = currentConfig.customQrImageUrl
    
    fun getAmplitudeApiKey(): String? {
        // Maps an empty key, including the fallback's and the initial default, to null.
        return if (currentConfig.amplitudeApiKey.isNotEmpty()) {
            currentConfig.amplitudeApiKey
        } else {
            null
        }
    }
    
    fun refreshConfiguration(context: Context, callback: ((AppConfig) -> Unit)? = null) {
        // Identical to loadConfiguration; each call starts another independent fetch.
        loadConfiguration(context, callback)
    }
}
