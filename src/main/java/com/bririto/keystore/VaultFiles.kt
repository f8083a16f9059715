package com.bririto.keystore

import android.system.ErrnoException
import java.io.IOException

/**
 * The on-disk vault, reduced to the operations [DekVault] uses.
 */
interface VaultFiles {
    fun exists(name: String): Boolean

    /**
     * ErrnoException is declared alongside IOException, so callers must handle both kinds of
     * failure.
     */
    @Throws(ErrnoException::class, IOException::class)
    fun writeNew(name: String, bytes: ByteArray)

    @Throws(IOException::class)
    fun read(name: String): ByteArray

    fun delete(name: String)

    fun list(): List<String>
}
