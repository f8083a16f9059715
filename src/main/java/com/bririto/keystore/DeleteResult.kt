package com.bririto.keystore

/**
 * Résultat de la suppression.
 */
sealed class DeleteResult {

    /** Tous les éléments (chiffré + entrée keystore) sont supprimés. */
    object Deleted : DeleteResult() {
        /**
         * Only the status key, with no error field.
         */
        override fun toWire(): Map<String, Any> = mapOf("status" to "deleted")
        override fun toString(): String = "Deleted"
    }

    /** Au moins une étape a échoué. */
    data class Failed(val error: KsError) : DeleteResult() {
        /**
         * The error's own wire form is nested under "error".
         */
        override fun toWire(): Map<String, Any> =
            mapOf("status" to "failed", "error" to error.toWire())
    }

    /** Forme wire du résultat. */
    abstract fun toWire(): Map<String, Any>
}
