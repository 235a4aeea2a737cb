// Stand-in for the Amplitude analytics SDK's identity store (see com/amplitude/android/Amplitude.kt):
// the identity lives in memory.
package com.amplitude.id

class Identity(val userId: String? = null, val deviceId: String = "")

class IdentityManager {

    @Volatile
    var identity = Identity()
        private set

    fun editIdentity() = Editor()

    inner class Editor {
        private var userId = identity.userId
        private var deviceId = identity.deviceId

        fun setUserId(userId: String?) = apply { this.userId = userId }

        fun setDeviceId(deviceId: String) = apply { this.deviceId = deviceId }

        fun commit() {
            identity = Identity(userId, deviceId)
        }
    }
}
