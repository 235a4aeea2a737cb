// Stand-in for the Amplitude analytics SDK's state (see com/amplitude/android/Amplitude.kt).
package com.amplitude.core

class State {
    var userId: String? = null
    var deviceId: String? = null
}
