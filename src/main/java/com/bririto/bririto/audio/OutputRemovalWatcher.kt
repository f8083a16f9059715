/*
 * Reports audio output loss through one callback, from two sources that start registers together
 * and stop removes. The BECOMING_NOISY receiver stamps lastNoisyAt before reporting, and the
 * device callback later reads that stamp so OutputRemovalRule can drop a removal the broadcast
 * already covered. Both registrations deliver on the given handler, so both callbacks share
 * lastNoisyAt on that handler's thread. The started flag makes repeated start or stop calls
 * no-ops.
 */
package com.bririto.bririto.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock

/**
 * Watches for audio output loss and reports it to [onRemoved] with the
 * source ("becomingNoisy" or "deviceRemoved").
 *
 * Two inputs:
 *  - [AudioManager.ACTION_AUDIO_BECOMING_NOISY] (broadcast), reported
 *    directly and remembered for deduplication.
 *  - [AudioDeviceCallback]: on sink removal, the removed and remaining
 *    output types are judged by [OutputRemovalRule].
 */
class OutputRemovalWatcher(
    private val context: Context,
    private val audioManager: AudioManager,
    private val handler: Handler,
    private val onRemoved: (via: String) -> Unit,
) {
    private var started = false
    /**
     * Monotonic elapsedRealtime stamp of the last BECOMING_NOISY; null means none has been seen
     * since the latest start.
     */
    private var lastNoisyAt: Long? = null

    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            if (intent?.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
            lastNoisyAt = SystemClock.elapsedRealtime()
            onRemoved("becomingNoisy")
        }
    }

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>?) {
            // A null array, or a batch with no sinks (only inputs), reports nothing.
            val sinks = removed?.filter { it.isSink } ?: return
            if (sinks.isEmpty()) return
            // Matching by id keeps a just-removed sink out of the remaining types, even if
            // getDevices still lists it.
            val removedIds = sinks.map { it.id }.toSet()
            val remainingTypes = audioManager
                .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .filter { it.id !in removedIds }
                .map { it.type }
            // For example, noisy at 10,000 ms and this callback at 11,500 ms gives 1,500, which is
            // within NOISY_DEDUP_MS, so there is no second report.
            val msSinceNoisy = lastNoisyAt?.let { SystemClock.elapsedRealtime() - it }
            if (OutputRemovalRule.shouldPause(sinks.map { it.type }, remainingTypes, msSinceNoisy)) {
                onRemoved("deviceRemoved")
            }
        }
    }

    fun start() {
        if (started) return
        started = true
        // Cleared so that a broadcast from an earlier run cannot suppress a removal in this one.
        lastNoisyAt = null
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Non-exported receivers still receive system broadcasts.
            context.registerReceiver(noisyReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(noisyReceiver, filter, null, handler)
        }
        audioManager.registerAudioDeviceCallback(deviceCallback, handler)
    }

    fun stop() {
        if (!started) return
        started = false
        try {
            context.unregisterReceiver(noisyReceiver)
        } catch (_: IllegalArgumentException) {
            // Already unregistered.
        }
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
    }
}
