// Stand-in for the Amplitude analytics SDK's configuration (see Amplitude.kt).
package com.amplitude.android

import android.content.Context

class Configuration(val apiKey: String, val context: Context)

class ConfigurationBuilder(private val apiKey: String, private val context: Context) {

    fun build() = Configuration(apiKey, context)
}
