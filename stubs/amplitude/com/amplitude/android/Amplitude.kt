// Stand-in for the Amplitude analytics SDK, which no registry here serves: it keeps the identity
// in memory through the app's IdentityCoordinator and sends nothing anywhere.
package com.amplitude.android

import com.amplitude.core.IdentityCoordinator
import com.amplitude.core.State
import com.amplitude.id.IdentityManager

class Amplitude(val configuration: Configuration) {

    val state = State()

    private val identityCoordinator = IdentityCoordinator(state)

    init {
        identityCoordinator.bootstrap(IdentityManager())
    }
}
