/*
 * Keeps the in-memory State and the identity manager in step under one lock. Each setter writes
 * State first. It then commits through the manager once bootstrap has attached one, and otherwise
 * records the value as pending. bootstrap attaches the manager and prefers each pending value over
 * the manager's stored identity. It then writes the result to both State and the manager, and
 * clears the pending values.
 */
package com.amplitude.core

import com.amplitude.id.Identity
import com.amplitude.id.IdentityManager

/**
 * Bridges synchronous setters to [IdentityManager].
 * Write-through model:
 *   The setters update [State] immediately and commit to the manager.
 * If the manager isn't ready yet the values are kept until bootstrap, which applies the final settings.
 */
class IdentityCoordinator(
    private val state: State,
) {

    private val lock = Any()

    private var identityManager: IdentityManager? = null

    /**
     * Null means nothing is pending, while Pending(null) means a user id of null is pending, so a
     * reset before bootstrap still clears the stored user id.
     */
    private var pendingUserId: Pending<String?>? = null
    private var pendingDeviceId: Pending<String>? = null

    @JvmInline
    private value class Pending<T>(val value: T)

    /**
     * Returns the wrapped value even when it is null, so Pending(null).getOrElse("u1") yields
     * null, and only a missing Pending yields the default.
     */
    private fun <T> Pending<T>?.getOrElse(default: T): T =
        if (this != null) value else default

    fun setUserId(userId: String?) = synchronized(lock) {
        state.userId = userId

        val manager = identityManager
        manager?.editIdentity()
            ?.setUserId(userId)
            ?.commit()
            ?: run {
                pendingUserId = Pending(userId)
            }
    }

    fun setDeviceId(deviceId: String) = synchronized(lock) {
        state.deviceId = deviceId

        val manager = identityManager
        manager?.editIdentity()
            ?.setDeviceId(deviceId)
            ?.commit()
            ?: run {
                pendingDeviceId = Pending(deviceId)
            }
    }

    fun reset(newDeviceId: String) = synchronized(lock) {
        state.userId = null
        state.deviceId = newDeviceId

        val manager = identityManager
        manager?.editIdentity()
            ?.setUserId(null)
            ?.setDeviceId(newDeviceId)
            ?.commit()
            ?: run {
                pendingUserId = Pending(null)
                pendingDeviceId = Pending(newDeviceId)
            }
    }

    internal fun bootstrap(identityManager: IdentityManager) = synchronized(lock) {
        this.identityManager = identityManager

        val identity = identityManager.identity

        // Values set before bootstrap win: if setUserId("a") ran earlier and the stored identity
        // has "b", State and the manager both end up with "a".
        val initialUserId = pendingUserId.getOrElse(identity.userId)
        val initialDeviceId = pendingDeviceId.getOrElse(identity.deviceId)

        state.userId = initialUserId
        state.deviceId = initialDeviceId

        // clear any previous state and add the latest
        identityManager.editIdentity()
            .setUserId(initialUserId)
            .setDeviceId(initialDeviceId)
            .commit()

        pendingUserId = null
        pendingDeviceId = null
    }
}
