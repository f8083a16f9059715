/*
 * Keeps vault files in one directory and writes them through AtomicFile, so a failed write leaves
 * the previous content in place. Owner-only permissions are applied again on every write, both to
 * the directory and to the file written. exists also accepts the ".bak" copy that AtomicFile can
 * leave behind, which read restores from.
 */
package com.bririto.keystore

import android.system.Os
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Disk-backed [VaultFiles] under a vault directory, owner-only (mode 0700 dir, 0600 files). */
class AtomicVaultFiles(private val dir: File) : VaultFiles {

    private fun ensureDir() {
        // The final isDirectory check allows for the directory appearing between the first check
        // and mkdirs failing.
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) throw IOException("cannot create vault dir")
        Os.chmod(dir.path, MODE_DIR)
    }

    private fun atomic(name: String): AtomicFile = AtomicFile(File(dir, name))

    override fun exists(name: String): Boolean = File(dir, name).exists() || File(dir, "$name.bak").exists()

    override fun read(name: String): ByteArray = atomic(name).readFully()

    override fun writeNew(name: String, bytes: ByteArray) {
        ensureDir()
        val af = atomic(name)
        var stream: FileOutputStream? = null
        try {
            stream = af.startWrite()
            stream.write(bytes)
            af.finishWrite(stream)
        } catch (t: Throwable) {
            if (stream != null) af.failWrite(stream)
            throw t
        }
        // chmod runs after finishWrite because only then does the file exist under its final name.
        Os.chmod(File(dir, name).path, MODE_FILE)
    }

    override fun delete(name: String) {
        atomic(name).delete()
    }

    /**
     * A missing or unreadable directory gives an empty list, not null.
     */
    override fun list(): List<String> = dir.list()?.toList().orEmpty()

    companion object {
        const val DIR_NAME = "bririto_vault"
        private const val MODE_DIR = 448   // 0700 rwx------
        private const val MODE_FILE = 384  // 0600 rw-------
    }
}
