package com.bririto.keystore

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.MessageDigest
import java.security.ProviderException
import javax.crypto.SecretKey

/**
 * Stockage des DEK par identifiant de chiffré. Une DEK est chiffrée par une KEK
 * stockée dans le [KekStore] (fichier `<kid>.wrapped`) ou, en repli, stockée en
 * clair (`<kid>.raw`). Une entrée est soit l'un soit l'autre.
 *
 * Garantie d'écriture : `Ok` n'est rendu qu'après relecture ; en cas d'échec,
 * ce que l'appel a créé est supprimé autant que possible.
 */
class DekVault(
    private val kek: KekStore,
    private val files: VaultFiles,
    private val classifier: ErrorClassifier,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val clock: () -> Long = System::nanoTime,
) {

    private sealed class Attempt {
        class Ok(val protection: Protection) : Attempt()
        class Error(val error: KsError) : Attempt()
        object Duplicate : Attempt()
    }

    /** État de ce que l'appel a réellement créé, pour ne supprimer que l'effectif. */
    private class Creation {
        /** L'entrée keystore `bririto.vault.kek.<kid>` appartient-elle à cet appel ? */
        var aliasIsOurs = false

        /** Une entrée keystore créée par une tentative antérieure n'a-t-elle pas pu être supprimée ? */
        var aliasLeftover = false

        /** Un `.wrapped` écrit par cet appel n'a-t-il pas pu être supprimé ? */
        var wrappedLeftover = false
    }

    /** Millisecondes écoulées depuis [start] (horloge en nanosecondes). */
    private fun msSince(start: Long): Long = (clock() - start) / 1_000_000

    // --- Lecture ---

    fun read(kid: String): ReadResult {
        if (!isValidKid(kid)) {
            return ReadResult.Unavailable(KsError(ErrorCode.INVALID_ARGUMENT))
        }
        return try {
            when {
                // `.wrapped` wins when both files exist. `.raw` is only consulted when no
                // `.wrapped` is present.
                files.exists(wrappedName(kid)) -> readWrapped(kid)
                files.exists(rawName(kid)) -> readRaw(kid)
                else -> ReadResult.NotFound
            }
        } catch (t: Throwable) {
            // Non-fatal errors are mapped by the classifier into one of the three read outcomes.
            t.rethrowIfFatal()
            val c = classifier.classify(t)
            when (c.outcome) {
                Outcome.NOT_FOUND -> ReadResult.NotFound
                Outcome.CORRUPTED -> ReadResult.Corrupted(c.error)
                Outcome.UNAVAILABLE -> ReadResult.Unavailable(c.error)
            }
        }
    }

    private fun readWrapped(kid: String): ReadResult {
        val wd = WrappedDek.parse(files.read(wrappedName(kid)))
        // A `.wrapped` file without its KEK is reported as NotFound, not Corrupted.
        val key = kek.getKey(alias(kid))
            ?: return ReadResult.NotFound

        val dek = WrappedDek.unwrap(key, kid, wd)
        if (dek.size != DEK_LENGTH) {
            return ReadResult.Corrupted(KsError(ErrorCode.BAD_FORMAT, detail = "length"))
        }
        // Protection : celle de la KEK ; si elle ne peut être déterminée, on
        // rapporte le cas le plus prudent (Software).
        val protection = protectionOrConservative(key)
        return ReadResult.Found(dek, protection)
    }

    private fun readRaw(kid: String): ReadResult {
        val dek = files.read(rawName(kid))
        if (dek.size != DEK_LENGTH) {
            return ReadResult.Corrupted(KsError(ErrorCode.BAD_FORMAT, detail = "length"))
        }
        return ReadResult.Found(dek, Protection.FILE)
    }

    private fun protectionOrConservative(key: SecretKey): Protection =
        try {
            kek.protectionOf(key)
        } catch (t: Throwable) {
            t.rethrowIfFatal()
            // Protection indéterminable : on rapporte le cas le plus prudent.
            Protection.SOFTWARE
        }

    // --- Écriture ---

    /**
     * Écrit la DEK du chiffré [kid] : jusqu'à trois tentatives keystore, bornées
     * par [KEYSTORE_BUDGET_MS] depuis leur début et par [HARD_DEADLINE_MS] depuis
     * [receivedAtNanos], puis, si [allowFileFallback], repli `.raw` en clair.
     *
     * Un `.wrapped` ou `.raw` préexistant, ou une entrée keystore préexistante
     * qu'on n'a pas créée, donne un échec [ErrorCode.DUPLICATE].
     *
     * Un appel impossible (kid ou DEK de longueur invalide) échoue d'emblée
     * [ErrorCode.INVALID_ARGUMENT].
     */
    fun write(
        kid: String,
        dek: ByteArray,
        allowFileFallback: Boolean,
        receivedAtNanos: Long = clock(),
    ): WriteResult {
        if (!isValidKid(kid) || dek.size != DEK_LENGTH) {
            // Attempt count 0: nothing was tried.
            return WriteResult.Failed(KsError(ErrorCode.INVALID_ARGUMENT), 0)
        }
        // Requête arrivée déjà trop tard : échouer avant de créer quoi que ce
        // soit dans le keystore ou sur le disque.
        if (msSince(receivedAtNanos) > HARD_DEADLINE_MS) {
            return WriteResult.Failed(KsError(ErrorCode.TIMEOUT), 0)
        }

        // Une entrée existante n'est jamais écrasée.
        try {
            // Checked before any keystore work so an existing entry is never touched.
            if (files.exists(wrappedName(kid)) || files.exists(rawName(kid))) {
                return WriteResult.Failed(KsError(ErrorCode.DUPLICATE), 0)
            }
        } catch (t: Throwable) {
            t.rethrowIfFatal()
            return WriteResult.Failed(classifier.classify(t).error, 0)
        }

        val keystoreStart = clock()
        // État partagé : ce que cet appel a réellement créé, pour ne supprimer
        // que de l'effectif partiel, jamais une entrée préexistante.
        val st = Creation()
        var lastError = KsError(ErrorCode.OTHER)
        var lastAttempt = 0
        var lastAttemptMs = 0L
        // At most three attempts, the first without delay. Before attempts 2 and 3, the call stops
        // if elapsed time plus the next delay plus the last attempt's duration would pass either
        // budget. Example: 2000 ms since keystoreStart, 300 ms delay and a 4000 ms previous
        // attempt give 6300 > 6000, so the loop ends.
        for ((i, delay) in RETRY_DELAYS_MS.withIndex()) {
            if (i > 0) {
                // Fin estimée de la prochaine tentative : écoulé + délai + durée
                // de la tentative précédente.
                val keystoreExhausted =
                    msSince(keystoreStart) + delay + lastAttemptMs > KEYSTORE_BUDGET_MS
                val hardExhausted =
                    msSince(receivedAtNanos) + delay + lastAttemptMs > HARD_DEADLINE_MS
                if (keystoreExhausted || hardExhausted) {
                    break
                }
            }
            if (delay > 0) {
                sleep(delay)
            }
            val attemptStart = clock()
            val attemptNumber = i + 1
            when (val a = attemptKeystore(kid, dek, st)) {
                is Attempt.Ok -> return WriteResult.Ok(a.protection, attemptNumber, null)
                is Attempt.Duplicate -> return WriteResult.Failed(
                    KsError(ErrorCode.DUPLICATE),
                    attemptNumber,
                )
                is Attempt.Error -> {
                    lastError = a.error
                    // Only failed attempts feed lastAttemptMs, which is used for the next budget
                    // estimate.
                    lastAttemptMs = msSince(attemptStart)
                    lastAttempt = attemptNumber
                }
            }
        }

        // Leftovers are cleared before every failed response, so nothing partial outlives the
        // call.
        if (!allowFileFallback) {
            // Nettoyer avant de répondre.
            dropLeftovers(kid, st)
            return WriteResult.Failed(lastError, lastAttempt)
        }
        // The deadline is checked again because the keystore loop may have used most of it.
        if (msSince(receivedAtNanos) > HARD_DEADLINE_MS) {
            // On ne répond pas TIMEOUT sans avoir d'abord effacé d'éventuels
            // objets partiels.
            dropLeftovers(kid, st)
            return WriteResult.Failed(KsError(ErrorCode.TIMEOUT), attempts = lastAttempt)
        }

        return writeRaw(kid, dek, lastAttempt, lastError, st)
    }

    private fun attemptKeystore(kid: String, dek: ByteArray, st: Creation): Attempt {
        val alias = alias(kid)
        val wrapName = wrappedName(kid)
        var aliasCreated = false
        var wrappedWritten = false
        return try {
            // Once this call has seen the alias absent, its later presence comes from our own
            // earlier attempt, not a duplicate.
            if (st.aliasIsOurs) {
                // Entrée de KEK laissée par une tentative antérieure de cet appel :
                // on repart sur une KEK propre.
                if (st.aliasLeftover) {
                    kek.deleteAlias(alias)
                    st.aliasLeftover = false
                }
            } else if (kek.getKey(alias) != null) {
                return Attempt.Duplicate
            } else {
                // Alias absent : celui qui sera créé appartient à cet appel.
                st.aliasIsOurs = true
            }
            aliasCreated = true

            val kekKey = generateKek(alias)
            val wrapped = WrappedDek.wrap(kekKey, kid, dek)

            // Set before the write so that a write that throws after creating the file still has
            // it deleted by cleanup.
            wrappedWritten = true
            files.writeNew(wrapName, wrapped)
            st.wrappedLeftover = false
            // Relecture : l'écriture ne réussit que si le déchiffrement rend la DEK.
            val key = kek.getKey(alias)
                ?: error("KEK vanished after generation")
            val recovered = WrappedDek.unwrap(key, kid, files.read(wrapName))
            if (!MessageDigest.isEqual(recovered, dek)) {
                // Jamais laissé derrière soi en cas d'écriture non confirmée.
                cleanup(alias, wrapName,
                    aliasCreated = aliasCreated, wrappedWritten = wrappedWritten, st = st)
                return Attempt.Error(KsError(ErrorCode.READBACK_MISMATCH))
            }
            Attempt.Ok(protectionOrConservative(key))
        } catch (t: Throwable) {
            t.rethrowIfFatal()
            cleanup(alias, wrapName,
                aliasCreated = aliasCreated, wrappedWritten = wrappedWritten || st.wrappedLeftover, st = st)
            Attempt.Error(classifier.classify(t).error)
        }
    }

    /**
     * Génère une KEK de 256 bits ; si le fournisseur refuse
     * ([InvalidAlgorithmParameterException] ou [ProviderException]), supprime
     * l'alias éventuel puis génère une KEK de 128 bits.
     */
    private fun generateKek(alias: String): SecretKey =
        try {
            kek.generate(alias, 256)
        } catch (e: InvalidAlgorithmParameterException) {
            generate128After(alias)
        } catch (e: ProviderException) {
            generate128After(alias)
        }

    // Any alias the refused 256-bit call may have left is deleted first. A failed delete is
    // ignored, and the 128-bit generate decides the outcome.
    private fun generate128After(alias: String): SecretKey {
        try {
            kek.deleteAlias(alias)
        } catch (t: Throwable) {
            t.rethrowIfFatal()
        }
        return kek.generate(alias, 128)
    }

    private fun writeRaw(
        kid: String, dek: ByteArray,
        attempts: Int, reason: KsError, st: Creation,
    ): WriteResult {
        // Répond — Ok ou Failed — avec la raison du repli `.raw`.
        val name = rawName(kid)
        // L'entrée keystore restée d'une tentative échouée de cet appel est
        // inutile sur ce chemin ; elle serait orpheline.
        if (st.aliasLeftover) {
            // Ignored on failure; the `.raw` write goes ahead regardless.
            quietly { kek.deleteAlias(alias(kid)) }
        }
        // Un `.wrapped` restant est supprimé d'abord ; si cette suppression
        // échoue, le `.raw` n'est pas créé.
        var rawCreated = false
        return try {
            // The `.wrapped` must be gone before the read-back, because read() prefers `.wrapped`
            // over `.raw` and would otherwise return the wrapped entry.
            if (files.exists(wrappedName(kid))) {
                deleteFile(wrappedName(kid))
            }
            // Set before writeNew so that a write that throws partway still has the `.raw`
            // removed.
            rawCreated = true
            files.writeNew(name, dek)
            // Relecture : le repli ne rend `Ok` qu'après vérification.
            val back = read(kid)
            if (back is ReadResult.Found &&
                back.protection == Protection.FILE &&
                MessageDigest.isEqual(back.bytes, dek)
            ) {
                WriteResult.Ok(Protection.FILE, attempts, reason)
            } else {
                // An unavailable store keeps its own error. NotFound, Corrupted or a Found that
                // differs all count as a read-back mismatch.
                val error = if (back is ReadResult.Unavailable) {
                    back.error
                } else {
                    KsError(ErrorCode.READBACK_MISMATCH)
                }
                quietly { deleteFile(name) }
                WriteResult.Failed(error, attempts)
            }
        } catch (t: Throwable) {
            t.rethrowIfFatal()
            if (rawCreated) {
                quietly { deleteFile(name) }
            }
            WriteResult.Failed(classifier.classify(t).error, attempts)
        }
    }

    /**
     * Supprime ce que la tentative a créé et note dans [st] ce qui n'a pas pu
     * l'être.
     */
    private fun cleanup(
        alias: String, wrapName: String,
        aliasCreated: Boolean, wrappedWritten: Boolean, st: Creation,
    ) {
        if (wrappedWritten) {
            // A failed delete is recorded in st instead of thrown, so the alias delete below still
            // runs.
            val wrappedDeleted = succeeded {
                deleteFile(wrapName)
            }
            st.wrappedLeftover = !wrappedDeleted
        }
        if (aliasCreated) {
            val keyDeleted = succeeded {
                kek.deleteAlias(alias)
            }
            st.aliasLeftover = !keyDeleted
        }
    }

    /** Nettoie les restes de CET appel : `.wrapped` et alias keystore non supprimés. */
    private fun dropLeftovers(kid: String, st: Creation) {
        if (st.wrappedLeftover) {
            quietly { deleteFile(wrappedName(kid)) }
        }
        if (st.aliasLeftover) {
            quietly { kek.deleteAlias(alias(kid)) }
        }
    }

    /** Supprime le fichier et vérifie que la suppression a pris effet. */
    private fun deleteFile(name: String) {
        // A delete that returns normally but leaves the file becomes an IOException, so callers
        // count it as a failure.
        files.delete(name)
        if (files.exists(name)) {
            throw IOException("delete did not take effect")
        }
    }

    /** Exécute [block] ; rend `true` s'il n'a pas levé d'erreur non fatale. */
    private inline fun succeeded(block: () -> Unit): Boolean =
        try {
            block()
            true
        } catch (t: Throwable) {
            t.rethrowIfFatal()
            false
        }

    // --- Suppression ---

    /**
     * Supprime le `.wrapped`, le `.raw` et l'alias keystore quelle que soit leur
     * combinaison. Une première erreur n'empêche pas la suite. [DeleteResult.Deleted]
     * n'est rendu que si **chacune** des étapes a réussi ; sinon la première
     * erreur est rendue dans [DeleteResult.Failed].
     */
    fun delete(kid: String): DeleteResult {
        if (!isValidKid(kid)) {
            return DeleteResult.Failed(KsError(ErrorCode.INVALID_ARGUMENT))
        }
        var firstError : Throwable? = null
        fun attempt(block: () -> Unit) {
            try {
                block()
            } catch (t: Throwable) {
                t.rethrowIfFatal()
                if (firstError == null) {
                    firstError = t
                }
            }
        }
        // Each step runs even if an earlier one threw. Only the first error is kept.
        attempt { deleteFile(wrappedName(kid)) }
        attempt { deleteFile(rawName(kid)) }
        attempt { kek.deleteAlias(alias(kid)) }

        val error = firstError
        return if (error != null) {
            DeleteResult.Failed(classifier.classify(error).error)
        } else {
            DeleteResult.Deleted
        }
    }

    // --- Inventaire ---

    /**
     * Identifiants de chiffrés gérés : fichiers `*.wrapped` / `*.raw` + entrées
     * `bririto.vault.kek.*`. Jamais de contenu, jamais de clé.
     */
    fun list(): ListResult {
        return try {
            val ids = sortedSetOf<String>()
            for (file in files.list()) {
                // Names with other suffixes, or whose stem is not a valid kid, are skipped. The
                // sorted set merges a kid present as both a file and an alias, and yields it in
                // sorted order.
                when {
                    file.endsWith(WRAPPED_SUFFIX) -> {
                        file.removeSuffix(WRAPPED_SUFFIX)
                    }

                    file.endsWith(RAW_SUFFIX) -> {
                        file.removeSuffix(RAW_SUFFIX)
                    }

                    else -> continue
                }
                    .takeIf(::isValidKid)?.let(ids::add)
            }
            // Aliases without the prefix belong to other users of the keystore and are ignored.
            for (alias in kek.aliases()) {
                alias.takeIf { it.startsWith(ALIAS_PREFIX) }
                    ?.removePrefix(ALIAS_PREFIX)
                    ?.takeIf(::isValidKid)
                    ?.let(ids::add)
            }
            ListResult.Ok(ids.toList())
        } catch (t: Throwable) {
            t.rethrowIfFatal()
            ListResult.Failed(classifier.classify(t).error)
        }
    }

    /** Exécute [block] en ignorant les erreurs non fatales. */
    private inline fun quietly(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            t.rethrowIfFatal()
        }
    }

    companion object {
        /** Préfixe des alias keystore : `bririto.vault.kek.<kid>`. */
        const val ALIAS_PREFIX = "bririto.vault.kek."

        private const val WRAPPED_SUFFIX = ".wrapped"
        private const val RAW_SUFFIX = ".raw"

        /**
         * DEK size in bytes (256 bits). Both read and write reject any other length.
         */
        const val DEK_LENGTH = 32

        /**
         * Identifiant de chiffré : `[A-Za-z0-9_-]{1,64}`. `.`, `/` et `\` sont
         * exclus.
         */
        private val KID = Regex("^[A-Za-z0-9_-]{1,64}$")

        /**
         * Kids become file names and alias suffixes. The pattern admits no dot or path separator,
         * so a kid cannot change the suffix or the directory.
         */
        fun isValidKid(kid: String): Boolean = KID.matches(kid)

        fun alias(kid: String): String = ALIAS_PREFIX + kid

        fun wrappedName(kid: String): String = "$kid$WRAPPED_SUFFIX"

        fun rawName(kid: String): String = "$kid$RAW_SUFFIX"

        /** Budget des tentatives keystore, en ms depuis leur début. */
        const val KEYSTORE_BUDGET_MS = 6_000L

        /** Délai maximal depuis la réception de la requête, en ms. */
        const val HARD_DEADLINE_MS = 9_000L

        /**
         * Pause in ms before each attempt. The first runs at once.
         */
        val RETRY_DELAYS_MS: LongArray = longArrayOf(0L, 300L, 1_500L)
    }
}
