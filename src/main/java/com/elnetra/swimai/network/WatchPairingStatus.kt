/*
 * Describes the watch pairing state. Only isPaired is required; the time, device and battery
 * details default to null.
 */
package com.elnetra.swimai.network

data class WatchPairingStatus(
    val isPaired: Boolean,
    val pairedAt: Long? = null,
    val deviceName: String? = null,
    val batteryPercent: Int? = null,
    val batteryUpdatedAt: Long? = null
)
