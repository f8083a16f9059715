package com.bririto.bririto.audio

import android.media.AudioDeviceInfo

/**
 * Pure decision for whether a set of just-removed audio sinks should pause
 * playback. Kept separate from [OutputRemovalWatcher] for unit testability.
 *
 * Pauses only when a personal output was removed, no personal output
 * remains, and no BECOMING_NOISY was seen within [NOISY_DEDUP_MS] (that
 * event already reported the loss).
 */
object OutputRemovalRule {

    /**
     * Personal listening routes (headphones, Bluetooth, USB, line-out, dock).
     * Built-in sinks are deliberately not in this set.
     */
    val PERSONAL_OUTPUT_TYPES: Set<Int> = setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_BLE_BROADCAST,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_LINE_ANALOG,
        AudioDeviceInfo.TYPE_LINE_DIGITAL,
        AudioDeviceInfo.TYPE_DOCK,
        AudioDeviceInfo.TYPE_DOCK_ANALOG,
    )

    /** Milliseconds within which a BECOMING_NOISY followed by a device
     *  removal is treated as the same "output lost" event. */
    const val NOISY_DEDUP_MS: Long = 2_000L

    /**
     * @param removedSinkTypes [AudioDeviceInfo.getType] of every sink that
     *   just disappeared.
     * @param remainingSinkTypes Types of every sink still present.
     * @param msSinceNoisy Milliseconds since a BECOMING_NOISY was observed,
     *   or null if none has been observed since start.
     */
    fun shouldPause(
        removedSinkTypes: Collection<Int>,
        remainingSinkTypes: Collection<Int>,
        msSinceNoisy: Long?,
    ): Boolean {
        // Any failed check means no pause. Example: A2DP removed, only a built-in speaker left,
        // last noisy 5000 ms ago pauses. The same removal 1500 ms after noisy does not.
        if (removedSinkTypes.isEmpty()) return false
        // No personal output was removed.
        if (removedSinkTypes.none { PERSONAL_OUTPUT_TYPES.contains(it) }) return false
        // A personal output is still available.
        if (remainingSinkTypes.any { PERSONAL_OUTPUT_TYPES.contains(it) }) return false
        // BECOMING_NOISY already reported this loss.
        if (msSinceNoisy != null && msSinceNoisy <= NOISY_DEDUP_MS) return false
        // The dedup bound is inclusive: exactly 2000 ms still suppresses, 2001 ms pauses. A null
        // msSinceNoisy never suppresses.
        return true
    }
}
