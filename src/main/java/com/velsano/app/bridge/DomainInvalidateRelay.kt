/*
 * Delivers a "domain.invalidate" event to every registered bridge still held; bridges sit in a
 * weak set, so a bridge nothing else references can drop out without unregistering. publish skips
 * its sender, while publishFromNative reaches all of them.
 */
package com.velsano.app.bridge

import java.util.Collections
import java.util.WeakHashMap

object DomainInvalidateRelay {
    private val bridges = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<ZhiyaAndroidBridge, Boolean>()))

    fun register(bridge: ZhiyaAndroidBridge) {
        bridges.add(bridge)
    }

    fun publish(sender: ZhiyaAndroidBridge, payloadJSON: String) {
        // Copied under the set's own lock so iteration is consistent and pushEvent runs unlocked.
        val snapshot = synchronized(bridges) { bridges.toList() }
        for (bridge in snapshot) {
            if (bridge !== sender) {
                bridge.pushEvent("domain.invalidate", payloadJSON)
            }
        }
    }

    fun publishFromNative(payloadJSON: String) {
        val snapshot = synchronized(bridges) { bridges.toList() }
        for (bridge in snapshot) {
            bridge.pushEvent("domain.invalidate", payloadJSON)
        }
    }
}
