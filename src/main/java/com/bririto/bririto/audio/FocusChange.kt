package com.bririto.bririto.audio

/**
 * A focus change reported to Dart, mapped to a wire map by [toWire].
 */
sealed class FocusChange {
    abstract fun toWire(): Map<String, Any>

    data object Gained : FocusChange() {
        override fun toWire(): Map<String, Any> = mapOf("type" to "focusGained")
    }

    /**
     * @param transient the loss is expected to be temporary.
     * @param canDuck an overlapping sound may play at a lowered volume.
     */
    data class Lost(val transient: Boolean, val canDuck: Boolean) : FocusChange() {
        /**
         * Gained carries only its type, while Lost also carries both flags as booleans.
         */
        override fun toWire(): Map<String, Any> = mapOf(
            "type" to "focusLost",
            "transient" to transient,
            "canDuck" to canDuck,
        )
    }
}
