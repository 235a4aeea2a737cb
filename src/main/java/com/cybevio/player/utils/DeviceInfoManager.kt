package com.cybevio.player.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import java.net.NetworkInterface

object DeviceInfoManager {

    /**
     * Generate persistent MAC address based on device ID
     *
     * Always returns consistent MAC based on ANDROID_ID
     */
    private fun generatePersistentMacAddress(context: Context): String {
        // Any exception in this block returns the fixed address below, so the result is always six
        // colon-separated hex bytes.
        return try {
            // Use ANDROID_ID as seed for consistent MAC generation
            val deviceId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )

            // Generate MAC from device ID hash to ensure same MAC for same device
            val hash = deviceId.hashCode()
            // Bytes 0 to 3 are the hash in big-endian order, and bytes 4 and 5 reuse overlapping
            // bits XORed with constants. For example, hash 0x12345678 gives 12:34:56:78:EE:AA.
            val bytes = byteArrayOf(
                ((hash shr 24) and 0xFF).toByte(),
                ((hash shr 16) and 0xFF).toByte(),
                ((hash shr 8) and 0xFF).toByte(),
                (hash and 0xFF).toByte(),
                (((hash shr 12) and 0xFF) xor 0xAB).toByte(),
                (((hash shr 4) and 0xFF) xor 0xCD).toByte()
            )

            // Format as MAC address
            String.format(
                "%02X:%02X:%02X:%02X:%02X:%02X",
                bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]
            )
        } catch (e: Exception) {
            // Fallback to a hardcoded pattern if all else fails
            "5F:92:84:E3:CE:89"
        }
    }

    /**
     * Get MAC address using NetworkInterface
     */
    private fun getMacFromNetworkInterface(): String? {
        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            for (networkInterface in networkInterfaces) {
                // Skip loopback and virtual interfaces
                if (networkInterface.isLoopback || networkInterface.isVirtual) {
                    continue
                }

                val hardwareAddress = networkInterface.hardwareAddress
                // An interface with no hardware address can report null or an empty array, and
                // both are skipped.
                if (hardwareAddress != null && hardwareAddress.isNotEmpty()) {
                    val macAddress = macToString(hardwareAddress)
                    // Skip if it's a null MAC
                    if (macAddress != "00:00:00:00:00:00") {
                        // The first matching interface in enumeration order wins. %02X output is
                        // already uppercase.
                        return macAddress
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        // Null means no interface qualified, including when enumeration threw.
        return null
    }

    /**
     * Generate unique device key from MAC + Device ID
     * Format: 6-digit numeric key
     */
    fun generateDeviceKey(context: Context): String {
        // The key depends only on the MAC string and ANDROID_ID, so it changes if either changes.
        // mod keeps it in 0..999998 even for a negative hash: hash -1 gives "999998" and hash 42
        // gives "000042".
        return try {
            val mac = getMacAddress(context)
            // A null ANDROID_ID becomes the text "null" inside the combined string.
            val deviceId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )

            // Combine MAC and device ID
            val combined = "$mac-$deviceId"

            // Generate hash
            val hash = combined.hashCode()

            // Reduce to at most 6 digits, never negative
            val key = hash.mod(999999)

            // Format as 6-digit string (leading zeros)
            key.toString().padStart(6, '0')
        } catch (e: Exception) {
            // Fallback to a fixed 6-digit key
            "145534"
        }
    }

    /**
     * Get device model name
     */
    fun getDeviceModel(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    /**
     * Convert MAC bytes to string format
     */
    private fun macToString(mac: ByteArray): String {
        val sb = StringBuilder()
        for (b in mac) {
            if (sb.isNotEmpty()) sb.append(":")
            // Each byte, including negative ones, prints as two uppercase hex digits, so 0xAB
            // shows as "AB".
            sb.append(String.format("%02X", b))
        }
        return sb.toString()
    }

    /**
     * Get MAC address using WiFi Manager, falling back to network interfaces
     * and finally to a MAC generated from the device ID
     */
    fun getMacAddress(context: Context): String {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // Null, empty and 02:00:00:00:00:00 all count as no address and fall through to the
            // next source.
            val mac = wifiInfo.macAddress

            // If valid MAC found, return it
            if (!mac.isNullOrEmpty() && mac != "02:00:00:00:00:00") {
                // Uppercased to match the form produced by the other two sources.
                return mac.uppercase()
            }

            // Try to get MAC from network interface
            val interfaceMac = getMacFromNetworkInterface()
            // The interface result is checked against the same 02:00:00:00:00:00 value as the
            // Wi-Fi one.
            if (!interfaceMac.isNullOrEmpty() && interfaceMac != "02:00:00:00:00:00") {
                return interfaceMac
            }

            // Generate persistent fake MAC based on device ID
            generatePersistentMacAddress(context)

        } catch (e: Exception) {
            // Fallback to persistent MAC generation
            generatePersistentMacAddress(context)
        }
    }

    /**
     * Check if running on Fire TV device
     */
    fun isFireTv(): Boolean {
        // These are case-insensitive substring checks, and any one match returns true.
        return Build.MANUFACTURER.lowercase().contains("amazon") ||
                Build.MODEL.lowercase().contains("fire") ||
                Build.MODEL.lowercase().contains("aftv") ||
                Build.MODEL.lowercase().contains("afts") ||
                Build.MODEL.lowercase().contains("aftt")
    }
}
