/*
 * Answers Flutter method-channel calls for Android diagnostics: the engine environment (ABIs,
 * 64-bit flag, SDK level, CJK font files) and this app's recorded process exits with their trace
 * payloads. onAttachedToEngine must run first, because it sets the lateinit channel and the
 * application context that the handlers read. Each channel method starts its own thread, builds a
 * plain map of lists, strings, numbers and byte arrays, and posts result.success back through the
 * main-looper handler; thrown failures are folded into fixed fallback maps, and result.error is
 * never used. Fonts come from SystemFonts on API 29+ and from parsed fonts XML before that, and
 * both paths feed a map keyed by path#index that is capped at 64 entries. An exit trace is found
 * by timestamp and reason, then returned either as raw tombstone bytes or as the ANR text section
 * for the exiting pid, limited to maxBytes.
 */
package com.bririto.bririto

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.graphics.fonts.Font
import android.graphics.fonts.SystemFonts
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Xml
import androidx.annotation.RequiresApi
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Android 侧诊断采集。
 *
 *  - 引擎环境 getEngineEnvironment（ABI / 64 位 / SDK_INT / CJK 字体解析来源）
 *  - 退出归因 getExitHistory / getExitTrace
 *
 * 设计原则：
 * - 任何异常 → 干净的空值（空列表 / unavailable / traceFormat=none），不抛
 * - 读操作放工作线程，完成后回主线程回调
 * - API 30 之前没有 ApplicationExitInfo：SDK_INT 守卫直接返回空结果
 */
class DiagnosticsPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Set in onAttachedToEngine; any use before that throws for an uninitialized lateinit
     * property.
     */
    private lateinit var channel: MethodChannel
    /**
     * Application context from the binding, read on worker threads for the package name, the
     * ActivityManager and nativeLibraryDir.
     */
    private lateinit var appContext: Context
    /**
     * Replies are posted onto the main looper because Flutter expects MethodChannel.Result to be
     * answered on the platform thread, while the data itself is built on a worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 字体文件名关键词（小写，匹配文件名而非路径）。
    private val cjkFilenameKeywords = listOf(
        "cjk",
        "droidsansfallback",
        "notosanssc",
        "notosanstc",
        "notosansjp",
        "notosanskr",
        "notosanshk",
        "notoserifcjk",
        "misans",
        "harmonyos_sans_sc",
        "sourcehan",
        "miui",
        "mitype",
    )

    /**
     * The channel name must match the one the Dart side opens, and this plugin handles every
     * method sent on it.
     */
    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.bririto.app/diagnostics")
        channel.setMethodCallHandler(this)
    }

    /**
     * Only the handler is cleared; the channel and context fields keep their values.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Arguments go through intArg/longArg, so a missing key or a non-number silently becomes the
     * default: maxNum 16, timestampMs 0, reason -1, maxBytes 1_048_576 (1 MiB). Any other method
     * name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getEngineEnvironment" -> getEngineEnvironment(result)
            "getExitHistory" -> getExitHistory(call.intArg("maxNum", 16), result)
            "getExitTrace" -> getExitTrace(
                timestampMs = call.longArg("timestampMs", 0L),
                reason = call.intArg("reason", -1),
                maxBytes = call.intArg("maxBytes", 1_048_576),
                result = result,
            )
            else -> result.notImplemented()
        }
    }

    // ---------- getEngineEnvironment ----------

    private fun getEngineEnvironment(result: MethodChannel.Result) {
        // 在工作线程读，回主线程回调；包最外层 runCatching，保证返回干净结构。
        Thread {
            // getOrElse catches any Throwable from the build, so the Dart side always receives the
            // same key set, with sdkInt still filled in by emptyEngineEnvironment.
            val payload = runCatching { buildEngineEnvironment() }
                .getOrElse { emptyEngineEnvironment() }
            mainHandler.post { result.success(payload) }
        }.start()
    }

    private fun buildEngineEnvironment(): Map<String, Any?> {
        // Each Build ABI array is null-guarded and turned into a List the channel codec can send;
        // a null array becomes an empty list.
        val supportedAbis = (Build.SUPPORTED_ABIS?.toList() ?: emptyList())
        val supported32 = (Build.SUPPORTED_32_BIT_ABIS?.toList() ?: emptyList())
        val supported64 = (Build.SUPPORTED_64_BIT_ABIS?.toList() ?: emptyList())
        // nativeLibraryDir ends in the ABI folder of the installed native libraries, so for
        // ".../lib/arm64/" trimEnd drops the slash and substringAfterLast yields "arm64"; a null
        // dir or any failure gives "".
        val activeAbi = runCatching {
            // 由 native 库安装目录名推导。
            appContext.applicationInfo.nativeLibraryDir
                ?.trimEnd('/')
                ?.substringAfterLast('/')
                ?: ""
        }.getOrDefault("")
        // Process.is64Bit answers for the running process; only if that call throws does the code
        // guess from the folder name, e.g. "arm64" and "x86_64" contain "64" while "arm" does not.
        val is64Bit = runCatching { android.os.Process.is64Bit() }
            .getOrDefault(activeAbi.contains("64"))

        // A font lookup failure is caught here so the ABI fields are still reported; the pair
        // splits into the source label and the font list.
        val (fontSource, cjkFonts) = runCatching { loadCjkFonts() }
            .getOrElse { "unavailable" to emptyList() }

        return mapOf(
            "supportedAbis" to supportedAbis,
            "supported32BitAbis" to supported32,
            "supported64BitAbis" to supported64,
            "activeAbi" to activeAbi,
            "is64Bit" to is64Bit,
            "sdkInt" to Build.VERSION.SDK_INT,
            "fontSource" to fontSource,
            "cjkFonts" to cjkFonts,
        )
    }

    private fun loadCjkFonts(): Pair<String, List<Map<String, Any?>>> {
        // SystemFonts appeared in API 29 (Q) and lists the fonts the system loads; older releases
        // fall back to reading the fonts XML configuration directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return runCatching { loadCjkFontsFromSystemFonts() }
                .getOrElse { "unavailable" to emptyList<Map<String, Any?>>() }
        }
        return runCatching { loadCjkFontsFromXml() }
            .getOrElse { "unavailable" to emptyList<Map<String, Any?>>() }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun loadCjkFontsFromSystemFonts(): Pair<String, List<Map<String, Any?>>> {
        // Keyed by "absolutePath#ttcIndex", so one file seen under several locales collapses into
        // one entry while different faces of one .ttc stay separate; LinkedHashMap keeps
        // first-seen order.
        val byPath = LinkedHashMap<String, CjkFontAcc>()
        for (font: Font in SystemFonts.getAvailableFonts()) {
            // A single failing Font is skipped without losing the fonts already collected.
            runCatching { accumulateSystemFont(font, byPath) }
        }
        // sortedBy is stable, so faces of the same file keep their first-seen order; take(64) caps
        // the reply at 64 entries after sorting.
        val fonts = byPath.values
            .sortedBy { it.file }
            .take(64)
            .map { it.toMap() }
        return "systemFonts" to fonts
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun accumulateSystemFont(font: Font, out: MutableMap<String, CjkFontAcc>) {
        // A Font with no backing file has nothing to key on and is dropped.
        val file: File = font.file ?: return
        val ttcIndex = font.ttcIndex
        val locales = font.localeList
        var matchedByLocale = false
        val localeTags = mutableListOf<String>()
        if (locales != null) {
            // Every non-empty locale tag is kept for the output, but only a zh, ja or ko language
            // sets matchedByLocale; a font tagged "zh-Hant" matches through its language "zh".
            for (i in 0 until locales.size()) {
                val locale = locales[i] ?: continue
                val tag = locale.toLanguageTag()
                if (tag.isNotEmpty()) localeTags.add(tag)
                if (isCjkLanguage(locale.language ?: "")) {
                    matchedByLocale = true
                }
            }
        }
        val matchedByFilename = isCjkFilename(file.name)
        // Either test is enough, so an untagged file whose name contains a keyword such as "cjk"
        // still counts.
        if (!matchedByLocale && !matchedByFilename) return

        // e.g. /system/fonts/a.ttc with ttcIndex 2 gives the key "/system/fonts/a.ttc#2".
        val key = "${file.absolutePath}#${ttcIndex}"
        // The file length is read only when an entry is first created; safeLength turns a failing
        // length() into 0.
        val entry = out.getOrPut(key) {
            CjkFontAcc(
                file.absolutePath,
                ttcIndex,
                safeLength(file),
            )
        }
        entry.locales.addAll(localeTags)
        // matchedBy is written only on a locale match and never reset, so once any occurrence of
        // the key matches by locale the entry stays "locale".
        if (matchedByLocale) entry.matchedBy = "locale"
    }

    private fun loadCjkFontsFromXml(): Pair<String, List<Map<String, Any?>>> {
        // All existing files go into one map, so entries from a later file merge with those from
        // an earlier one under the same key.
        val candidateXml = listOf(
            "/system/etc/fonts.xml",
            "/product/etc/fonts_customization.xml",
            "/system/etc/fallback_fonts.xml",
        )
        // A filename from XML is looked up in these directories in order, so /system/fonts wins
        // when both hold the same name.
        val searchDirs = listOf("/system/fonts/", "/product/fonts/")
        var sawAnyXml = false
        val byPath = LinkedHashMap<String, CjkFontAcc>()
        for (xmlPath in candidateXml) {
            val f = File(xmlPath)
            if (!f.isFile) continue
            // A file that fails to parse leaves sawAnyXml unchanged, but any entries it added
            // before the failure stay in byPath.
            runCatching {
                parseFontsXml(f, searchDirs, byPath)
                sawAnyXml = true
            }
        }
        // "unavailable" means no XML file was parsed to the end; parsing fine but finding no CJK
        // font gives "fontsXml" with an empty list instead.
        if (!sawAnyXml) return "unavailable" to emptyList()
        val fonts = byPath.values
            .sortedBy { it.file }
            .take(64)
            .map { it.toMap() }
        return "fontsXml" to fonts
    }

    private fun parseFontsXml(
        xmlFile: File,
        searchDirs: List<String>,
        out: MutableMap<String, CjkFontAcc>,
    ) {
        // The pull parser is driven by hand, with the current family language, the font index and
        // an inside-font flag as the only state, kept in step by the START_TAG, TEXT and END_TAG
        // branches.
        val parser = Xml.newPullParser()
        xmlFile.inputStream().use { input ->
            parser.setInput(input, "UTF-8")
            var event = parser.eventType
            var currentLang: String? = null
            var insideFont = false
            var currentIndex = 0
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        val tag = parser.name
                        // A family tag sets the language for the fonts nested in it; a family
                        // without a lang attribute sets null.
                        when (tag) {
                            "family" -> currentLang = parser.getAttributeValue(null, "lang")
                            "font" -> {
                                insideFont = true
                                // Each font tag resets the index from its own "index" attribute,
                                // with 0 when absent or not an integer, so an index never carries
                                // over to the next font.
                                currentIndex = parser.getAttributeValue(null, "index")
                                    ?.toIntOrNull() ?: 0
                            }
                        }
                    }
                    // Only text inside a font element is taken as a filename, after trimming;
                    // whitespace-only text is skipped.
                    XmlPullParser.TEXT -> if (insideFont) {
                        val text = parser.text?.trim()
                        if (!text.isNullOrEmpty()) {
                            accumulateXmlFont(
                                fileName = text,
                                ttcIndex = currentIndex,
                                lang = currentLang,
                                searchDirs = searchDirs,
                                out = out,
                            )
                        }
                    }
                    // Closing a font stops filename capture; closing a family clears the language
                    // so a following family without lang does not inherit it.
                    XmlPullParser.END_TAG -> {
                        val tag = parser.name
                        if (tag == "font") {
                            insideFont = false
                        } else if (tag == "family") {
                            currentLang = null
                        }
                    }
                }
                // next() throws on malformed XML, which propagates to the runCatching in
                // loadCjkFontsFromXml.
                event = parser.next()
            }
        }
    }

    private fun accumulateXmlFont(
        fileName: String,
        ttcIndex: Int,
        lang: String?,
        searchDirs: List<String>,
        out: MutableMap<String, CjkFontAcc>,
    ) {
        // A name found in neither search directory is skipped, so only fonts present on this
        // device are reported.
        val resolved: File = searchDirs
            .map { File(it, fileName) }
            .firstOrNull { it.isFile }
            ?: return
        // lang may hold several tags split by spaces or commas; e.g. "zh-Hans,ja" becomes
        // ["zh-Hans", "ja"], and the part before '-' ("zh") is what isCjkLanguage tests.
        val langs = lang?.split(" ", ",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        val matchedByLocale = langs.any { isCjkLanguage(it.substringBefore('-')) }
        val matchedByFilename = isCjkFilename(resolved.name)
        if (!matchedByLocale && !matchedByFilename) return

        val key = "${resolved.absolutePath}#${ttcIndex}"
        val entry = out.getOrPut(key) {
            CjkFontAcc(
                resolved.absolutePath,
                ttcIndex,
                safeLength(resolved),
            )
        }
        // All lang tokens of the family are stored, non-CJK ones included, whichever test matched.
        entry.locales.addAll(langs)
        if (matchedByLocale) entry.matchedBy = "locale"
    }

    /**
     * Compares only a bare language subtag, case-insensitively: "ZH" matches but "zh-Hans" does
     * not, which is why the XML path strips the region first.
     */
    private fun isCjkLanguage(lang: String): Boolean {
        val l = lang.lowercase(Locale.US)
        return l == "zh" || l == "ja" || l == "ko"
    }

    /**
     * Substring test on the lowercased file name, e.g. "DroidSansFallback.ttf" matches
     * "droidsansfallback"; a short keyword matches any name that contains it.
     */
    private fun isCjkFilename(name: String): Boolean {
        val lower = name.lowercase(Locale.US)
        return cjkFilenameKeywords.any { lower.contains(it) }
    }

    // ---------- getExitHistory / getExitTrace ----------

    /**
     * 退出归因列表。
     * API 30 之前 ApplicationExitInfo 不存在，直接返回空列表。
     */
    private fun getExitHistory(maxNum: Int, result: MethodChannel.Result) {
        // A fresh thread per call again, and any failure yields {"entries": []}.
        Thread {
            val payload = runCatching { buildExitHistory(maxNum) }
                .getOrElse { mapOf("entries" to emptyList<Map<String, Any?>>()) }
            mainHandler.post { result.success(payload) }
        }.start()
    }

    private fun buildExitHistory(maxNum: Int): Map<String, Any?> {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return mapOf("entries" to emptyList<Map<String, Any?>>())
        }
        val entries = runCatching { buildExitHistoryEntries(maxNum) }
            .getOrElse { emptyList<Map<String, Any?>>() }
        return mapOf("entries" to entries)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun buildExitHistoryEntries(maxNum: Int): List<Map<String, Any?>> {
        // pid 0 asks for exits of every process of this package, and maxNum bounds how many of the
        // most recent records come back.
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val list = am.getHistoricalProcessExitReasons(appContext.packageName, 0, maxNum)
        return list.map { exitInfoToMap(it) }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun exitInfoToMap(info: ApplicationExitInfo): Map<String, Any?> {
        val name = reasonName(info.reason)
        // Only ANR and native-crash records are probed, as those are the two reasons getExitTrace
        // turns into a trace payload.
        val traceReason = name == "ANR" || name == "CRASH_NATIVE"
        return mapOf(
            "timestampMs" to info.timestamp,
            "pid" to info.pid,
            "reason" to info.reason,
            "reasonName" to name,
            "status" to info.status,
            "description" to info.description,
            "importance" to info.importance,
            "pssKb" to info.pss,
            "rssKb" to info.rss,
            "processName" to (info.processName ?: ""),
            "hasTrace" to (if (traceReason) probeHasTrace(info) else false),
        )
    }

    /**
     * Opens and at once closes the trace stream just to learn whether one exists; any exception
     * counts as no trace.
     */
    private fun probeHasTrace(info: ApplicationExitInfo): Boolean {
        return runCatching {
            val ins = info.getTraceInputStream()
            val has = ins != null
            ins?.close()
            has
        }.getOrDefault(false)
    }

    /**
     * The returned names also drive branch choices in exitInfoToMap and buildExitTraceInner; a
     * code with no branch becomes e.g. "OTHER(42)", distinct from REASON_OTHER's plain "OTHER".
     */
    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        else -> "OTHER($reason)"
    }

    /**
     * 单条退出的 trace 正文。
     * 按 timestamp+reason 定位。
     * 找不到 → found=false（非错误）。
     * 最外层 runCatching 兜底，任何异常归入 found=false，绝不抛。
     */
    private fun getExitTrace(
        timestampMs: Long,
        reason: Int,
        maxBytes: Int,
        result: MethodChannel.Result,
    ) {
        Thread {
            val payload = runCatching {
                buildExitTrace(timestampMs, reason, maxBytes)
            }.getOrElse { notFoundTraceMap() }
            mainHandler.post { result.success(payload) }
        }.start()
    }

    /**
     * Uses the same four keys as every trace reply, so the Dart side reads each map the same way
     * whichever path produced it.
     */
    private fun notFoundTraceMap(): Map<String, Any?> = mapOf(
        "found" to false,
        "traceFormat" to "none",
        "bytes" to null,
        "truncated" to false,
    )

    private fun buildExitTrace(timestampMs: Long, reason: Int, maxBytes: Int): Map<String, Any?> {
        // Below API 30 there is no exit history, so the reply equals the one for an unknown
        // record.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return notFoundTraceMap()
        return buildExitTraceInner(timestampMs, reason, maxBytes)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun buildExitTraceInner(timestampMs: Long, reason: Int, maxBytes: Int): Map<String, Any?> {
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // maxNum 0 asks for every recorded exit, so a record is found wherever it sits, not just
        // within the count getExitHistory was given.
        val list = am.getHistoricalProcessExitReasons(appContext.packageName, 0, 0)
        // The caller passes back timestampMs and reason from a getExitHistory entry; the first
        // record matching both is used.
        val match = list.firstOrNull { it.timestamp == timestampMs && it.reason == reason }
            ?: return notFoundTraceMap()
        val name = reasonName(match.reason)
        return when {
            // Tombstones are read only on API 31 (S) and up; on API 30 a CRASH_NATIVE record falls
            // to the else branch and reports found=true with traceFormat "none", as does any other
            // reason.
            name == "CRASH_NATIVE" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> readTombstoneTrace(match, maxBytes)
            name == "ANR" -> readAnrTrace(match, maxBytes)
            else -> mapOf(
                "found" to true,
                "traceFormat" to "none",
                "bytes" to null,
                "truncated" to false,
            )
        }
    }

    /** CRASH_NATIVE：返回原始 tombstone protobuf 字节。 */
    @RequiresApi(Build.VERSION_CODES.S)
    private fun readTombstoneTrace(
        info: ApplicationExitInfo,
        maxBytes: Int,
    ): Map<String, Any?> {
        return runCatching {
            // Because runCatching's lambda is inlined, this return leaves readTombstoneTrace
            // itself, giving found=true with no bytes when the record has no trace.
            val ins: InputStream = info.getTraceInputStream() ?: return mapOf(
                "found" to true,
                "traceFormat" to "none",
                "bytes" to null,
                "truncated" to false,
            )
            ins.use { stream ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(65_536)
                var truncated = false
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    // e.g. maxBytes 100_000: the first 65_536-byte chunk fits whole, the second
                    // has room for only 34_464, so take < n marks truncated. A stream of exactly
                    // maxBytes ends on read() returning -1 with truncated false, one extra byte
                    // hits remaining <= 0, and maxBytes 0 gives empty bytes marked truncated.
                    val remaining = maxBytes - out.size()
                    if (remaining <= 0) {
                        truncated = true
                        break
                    }
                    val take = if (n > remaining) remaining else n
                    out.write(buf, 0, take)
                    if (take < n) {
                        truncated = true
                        break
                    }
                }
                mapOf(
                    "found" to true,
                    "traceFormat" to "tombstone_pb",
                    "bytes" to out.toByteArray(),
                    "truncated" to truncated,
                )
            }
        }.getOrDefault(
            mapOf(
                "found" to true,
                "traceFormat" to "none",
                "bytes" to null,
                "truncated" to false,
            ),
        )
    }

    /**
     * ANR：trace 文本可能含多个 pid 的记录。按 info.pid 只截该 pid 的记录段
     * （`----- pid N at ... -----` 到 `----- end N -----`）。
     * 段没找到则回退为带上限的截断原文（truncated=true）。
     */
    private fun readAnrTrace(info: ApplicationExitInfo, maxBytes: Int): Map<String, Any?> {
        return runCatching {
            // As in readTombstoneTrace, this return exits the whole function with found=true and
            // no bytes.
            val ins: InputStream = info.traceInputStream ?: return mapOf(
                "found" to true,
                "traceFormat" to "none",
                "bytes" to null,
                "truncated" to false,
            )
            // BufferedInputStream supplies the mark/reset that looksGzipped needs to peek at two
            // bytes and rewind.
            val buffered = BufferedInputStream(ins)
            // 读前探测 gzip magic，是则解压。
            val stream: InputStream = try {
                // GZIPInputStream reads the gzip header in its constructor and can throw; since no
                // use block owns the stream yet, the catch closes it before rethrowing, and the
                // outer runCatching then returns traceFormat "none".
                if (looksGzipped(buffered)) GZIPInputStream(buffered) else buffered
            } catch (e: Throwable) {
                buffered.close()
                throw e
            }
            stream.use { s ->
                BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { reader ->
                    val anrPid = info.pid
                    // For pid 1234 the section starts at a line beginning "----- pid 1234 at " and
                    // ends at one beginning "----- end 1234 -----"; the trailing " at " stops pid
                    // 12 from matching the header of pid 1234.
                    val startMarker = "----- pid $anrPid at "
                    val endMarker = "----- end $anrPid -----"
                    val out = ByteArrayOutputStream()
                    var line = reader.readLine()
                    var lineCount = 0
                    // 最多扫 2000 行找 ANR 段，找到就停；out 同时保留带上限的原文作回退。
                    while (line != null && lineCount < 2_000) {
                        // Every scanned line also goes into out, capped at maxBytes with the
                        // truncation flag ignored, so the fallback holds the start of the file
                        // when no section is found.
                        appendLine(out, line, maxBytes)
                        if (line.startsWith(startMarker)) {
                            // 收集本段直到 end marker 或 maxBytes。
                            val sub = ByteArrayOutputStream()
                            // The section gets its own buffer with the full maxBytes budget; if
                            // even the header line does not fit, no more lines are read.
                            var truncated = appendLine(sub, line, maxBytes)
                            if (!truncated) {
                                // This inner loop has no line limit: it runs until the end marker,
                                // which is kept in the output, until the budget overflows, or
                                // until the stream ends.
                                line = reader.readLine()
                                while (line != null) {
                                    if (appendLine(sub, line, maxBytes)) {
                                        truncated = true
                                        break
                                    }
                                    if (line.startsWith(endMarker)) {
                                        break
                                    }
                                    line = reader.readLine()
                                }
                            }
                            // Exits readAnrTrace straight from inside both use blocks, which still
                            // close the reader and stream on the way out.
                            return mapOf(
                                "found" to true,
                                "traceFormat" to "anr_text",
                                "bytes" to sub.toByteArray(),
                                "truncated" to truncated,
                            )
                        }
                        // Counts only lines scanned before a section starts, so at most 2_000
                        // lines are searched for the header.
                        lineCount++
                        line = reader.readLine()
                    }
                    // 没找到段：回退原文（带上限），truncated=true。
                    mapOf(
                        "found" to true,
                        "traceFormat" to "anr_text",
                        "bytes" to out.toByteArray(),
                        "truncated" to true,
                    )
                }
            }
        }.getOrDefault(
            mapOf(
                "found" to true,
                "traceFormat" to "none",
                "bytes" to null,
                "truncated" to false,
            ),
        )
    }

    private fun looksGzipped(stream: BufferedInputStream): Boolean {
        // gzip magic = 0x1F 0x8B
        return try {
            // mark(2) keeps the two peeked bytes so reset() can rewind to the first one; a stream
            // shorter than two bytes yields -1 and is not taken as gzip.
            stream.mark(2)
            val a = stream.read()
            val b = stream.read()
            stream.reset()
            a == 0x1F && b == 0x8B
        } catch (e: Throwable) {
            // A rewind is attempted after a failure; if that also throws, false is still returned.
            try { stream.reset() } catch (_: Throwable) {}
            false
        }
    }

    /**
     * 追加一行（含换行）到 out，最多写到 maxBytes；写不下（被截断）时返回 true。
     */
    private fun appendLine(out: ByteArrayOutputStream, line: String, maxBytes: Int): Boolean {
        // Encoding comes first, so the limit counts UTF-8 bytes, not characters, and a cut can
        // fall inside a multibyte character. e.g. maxBytes 10, out.size() 7, line "hello" gives 6
        // bytes, 3 are written and true is returned.
        val bytes = (line + "\n").toByteArray(Charsets.UTF_8)
        val remaining = maxBytes - out.size()
        if (remaining <= 0) return true
        val take = if (bytes.size > remaining) remaining else bytes.size
        out.write(bytes, 0, take)
        return take < bytes.size
    }

    /**
     * A failing length() is reported as 0 rather than dropping the font.
     */
    private fun safeLength(file: File): Long = runCatching { file.length() }.getOrDefault(0L)

    /**
     * Same keys as buildEngineEnvironment, with sdkInt still the real value.
     */
    private fun emptyEngineEnvironment(): Map<String, Any?> = mapOf(
        "supportedAbis" to emptyList<String>(),
        "supported32BitAbis" to emptyList<String>(),
        "supported64BitAbis" to emptyList<String>(),
        "activeAbi" to "",
        "is64Bit" to false,
        "sdkInt" to Build.VERSION.SDK_INT,
        "fontSource" to "unavailable",
        "cjkFonts" to emptyList<Map<String, Any?>>(),
    )

    // ---------- helpers ----------

    private fun MethodCall.intArg(key: String, default: Int): Int =
        (argument<Any>(key) as? Number)?.toInt() ?: default

    /**
     * Accepting any Number matters because Flutter's standard codec sends a Dart int as an Integer
     * when it fits in 32 bits and as a Long otherwise, so a small timestamp can arrive as Integer;
     * intArg works the same way.
     */
    private fun MethodCall.longArg(key: String, default: Long): Long =
        (argument<Any>(key) as? Number)?.toLong() ?: default
}
