package com.bririto.bririto.tls

import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Collections
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Fallback chain + the single reply envelope.
 *
 *  - A probe failure selects the NEXT source; an empty or all-rejected result
 *    is a failure too. Therefore the origin string, certs and counts always
 *    describe the same source.
 *  - When every source fails, the reply has origin "none" and lists each error.
 */
internal object TrustAnchorCollector {

    class Source(val name: String, val load: () -> List<ByteArray>)

    // Tried in order; the first source with accepted anchors wins.
    val defaultSources: List<Source> = listOf(
        Source("trustManager", ::trustManagerAnchors),
        Source("androidCaStore", ::androidCaStoreSystemAnchors),
    )

    /** Returns the first source that yields accepted anchors, else a failure reply. */
    fun collect(sources: List<Source> = defaultSources): Map<String, Any> {
        val errors = ArrayList<String>()
        for (source in sources) {
            try {
                val loaded = source.load()
                // Empty and all-rejected results go through the catch below, so they are recorded
                // and the next source is tried.
                if (loaded.isEmpty()) throw EmptySource()
                val result = CaCertificateWhitelist.filter(loaded)
                if (result.accepted.isEmpty()) throw AllRejected()
                // "errors" also lists the failures of earlier sources when a later source
                // succeeds.
                return mapOf(
                    "origin" to source.name,
                    "certs" to result.accepted,
                    "total" to result.total,
                    "rejected" to result.rejected
                        .mapKeys { it.key.name.lowercase() },
                    "errors" to errors.toList(),
                )
            } catch (e: VirtualMachineError) {
                // Never swallowed: the process is in trouble, do not pretend.
                throw e
            } catch (t: Throwable) {
                // Each entry reads "source:Kind", for example "trustManager:Empty" or
                // "androidCaStore:KeyStoreException".
                errors.add("${source.name}:${
                    when (t) {
                        is EmptySource -> "Empty"
                        is AllRejected -> "AllRejected"
                        else -> t.javaClass.simpleName
                    }
                }")
            }
        }
        return failureReply(errors)
    }

    /** collect() plus the guarantee that the reply always names an origin. */
    fun collectReply(sources: List<Source> = defaultSources): Map<String, Any> = try {
        collect(sources)
    } catch (t: Throwable) {
        // A VirtualMachineError rethrown by collect lands here and still gets a reply with origin
        // "none".
        failureReply(listOf("collect:${t.javaClass.simpleName}"))
    }

    fun failureReply(errors: List<String>): Map<String, Any> = mapOf(
        "origin" to "none",
        "certs" to emptyList<ByteArray>(),
        "total" to 0,
        "rejected" to emptyMap<String, Int>(),
        "errors" to errors,
    )

    private class EmptySource : Exception()
    private class AllRejected : Exception()

    private fun trustManagerAnchors(): List<ByteArray> {
        val managers = TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers
        // first() throws NoSuchElementException when there is no X509TrustManager, which counts as
        // this source's failure.
        return managers.filterIsInstance<X509TrustManager>().first()
            .acceptedIssuers.map { it.encoded }
    }

    private fun androidCaStoreSystemAnchors(): List<ByteArray> {
        val store = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
        // Only "system:"-prefixed aliases are kept. Entries that are not X509Certificate are
        // dropped.
        return Collections.list(store.aliases())
            .filter { it.startsWith("system:") }
            .mapNotNull { (store.getCertificate(it) as? X509Certificate)?.encoded }
    }
}
