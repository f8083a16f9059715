package com.bririto.bririto

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Base64

/**
 * The start: launches MainActivity under Robolectric through the Flutter stand-in and, as the Dart
 * side, sends each call of the file named by -Dcalls (one a line: channel, method, JSON
 * arguments; a string "base64:..." stands for a Uint8List; $SMB_HOST and $SMB_PORT stand for the
 * -Dsmb.host and -Dsmb.port settings), printing each reply and the calls the app made to Dart
 * meanwhile.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = Host.launch()
        val seen = HashMap<String, Int>()
        File(System.getProperty("calls")).readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.replace("\$SMB_HOST", System.getProperty("smb.host")).replace("\$SMB_PORT", System.getProperty("smb.port")) }
            .forEach { line ->
                val parts = line.split(Regex("\\s+"), limit = 3)
                val args = parts.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) }
                val r = host.call(parts[0], parts[1], args)
                println("> $line")
                println("< ${r.kind} ${show(if (r.kind == "error") listOf(r.code, r.message, r.value) else r.value)}")
                for (channel in host.dart.channels()) {
                    val calls = host.dart.received(channel)
                    calls.drop(seen[channel] ?: 0).forEach { println("  to Dart $channel: ${it.method} ${show(it.arguments)}") }
                    seen[channel] = calls.size
                }
            }
    }

    private fun fromJson(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
        is String -> if (v.startsWith("base64:")) Base64.getDecoder().decode(v.removePrefix("base64:")) else v
        JSONObject.NULL -> null
        else -> v
    }

    private fun show(v: Any?): String = when (v) {
        is ByteArray -> "base64:" + Base64.getEncoder().encodeToString(v)
        is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> v.joinToString(", ", "[", "]") { show(it) }
        else -> v.toString()
    }
}
