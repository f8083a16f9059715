/*
 * Hosts the Flutter UI and, on a fresh launch, decides whether this process uses a native video
 * plane: a SurfaceView under a transparent Flutter view, with an optional translucent OSD
 * SurfaceView. The decision reads stored state from shared preferences and hands it to
 * VideoPlaneLiveness. It commits the writes that rule returns and keeps the outcome in companion
 * fields, which live for the whole process. The "device" method channel lets Dart attach and size
 * both surfaces. Each attach replies once, either at once or when surfaceChanged reports the
 * requested buffer size, with a JNI global ref and a generation number that SurfaceGuard also
 * receives.
 */
package com.bririto.bririto

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.bririto.bririto.audio.AudioSessionPlugin
import com.bririto.bririto.smb.SmbClientPlugin
import com.bririto.bririto.tls.TrustStorePlugin
import com.bririto.keystore.BriritoKeystorePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.TransparencyMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Method

/**
 * The plane decision is made in onCreate before super.onCreate. This matters because
 * getTransparencyMode reads videoPlaneApplied while FlutterActivity sets up its view.
 */
class MainActivity : FlutterActivity() {

    private val DEVICE_CHANNEL = "com.bririto.app/device"
    /**
     * Only used for outgoing "surfaceLost" calls to Dart; no handler is set on this channel.
     */
    private val SURFACE_GUARD_CHANNEL = "com.bririto.app/surface_guard"

    // Метод media_kit-хелпера, отдающий глобальную JNI-ссылку на объект
    // (Surface) в виде числа для нативной стороны.
    private val newGlobalObjectRefMethod: Method by lazy {
        // Resolved on first use. If the helper class or method is missing, the initializer throws
        // into newGlobalObjectRef's catch, and Kotlin's lazy tries again on the next access.
        Class.forName("com.alexmercerind.mediakitandroidhelper.MediaKitAndroidHelper")
            .getDeclaredMethod("newGlobalObjectRef", Any::class.java)
            .apply { isAccessible = true }
    }

    /**
     * Глобальная ref на объект через [newGlobalObjectRefMethod]; при любой
     * ошибке — 0.
     */
    private fun newGlobalObjectRef(obj: Any): Long =
        try {
            // A static method, so the receiver is null. The returned number is passed unchanged to
            // Dart as "wid" or "surface", and to SurfaceGuard.
            newGlobalObjectRefMethod.invoke(null, obj) as Long
        } catch (_: Throwable) {
            0L
        }

    /**
     * OSD как текстура Flutter: хост текстур на рендерере движка.
     */
    private var osdTextureHost: OsdTextureHost? = null

    /**
     * SurfaceGuard computes what was lost for the layer and that value goes to Dart. Before
     * configureFlutterEngine has created the channel, the call does nothing.
     */
    private fun surfaceGuardDestroyed(layer: Int) {
        val lost = SurfaceGuard.surfaceDestroyed(layer)
        surfaceGuardChannel?.invokeMethod("surfaceLost", lost)
    }
    /**
     * Created only when Dart first sends "imeEditorProxy".
     */
    private val imeEditorProxy by lazy { ImeEditorProxy(this) }
    private var surfaceGuardChannel: MethodChannel? = null

    /**
     * These companion vars belong to the process, not to one Activity instance. A recreated
     * Activity skips the decision and reuses these values.
     */
    private companion object {
        /**
         * Saved in the same file and with the same "flutter." key prefix that Flutter's
         * shared_preferences plugin uses, so Dart can read the stage too.
         */
        const val K_STAGE = "flutter.video_plane_stage"
        /**
         * shouldRetryAfterAutoRevert allows a retry while the stored count is 0 or 1 and refuses
         * it at 2.
         */
        const val MAX_AUTO_RETRIES = 2L
        const val PREFS = "FlutterSharedPreferences"

        // Состояние решения о видеоплоскости на этот процесс.
        @JvmStatic var videoPlaneApplied = false
        /**
         * Empty, and -1 for the build, mean no revert is known until decideVideoPlane or
         * recordAutoRevert fills them.
         */
        @JvmStatic var videoPlaneRevert: String = ""
        @JvmStatic var videoPlaneRevertBuild: Long = -1L
        @JvmStatic var videoPlaneLiveness: String = ""
        @JvmStatic var videoPlaneReason: String = ""
        @JvmStatic var videoPlaneRemoteRule: String = ""

        // Стадия жизненного цикла, записанная прошлым запуском.
        @JvmStatic var lastStage: String = ""
    }

    /**
     * If decide or commitWrites throws, the plane is turned off. Only the revert reason is
     * overwritten; liveness, reason and remoteRule keep their previous values, which are empty in
     * a fresh process.
     */
    private fun applyVideoPlaneDecision() {
        try {
            decideVideoPlane()
        } catch (e: Throwable) {
            // Решение не приняли — плоскость не ставим.
            videoPlaneApplied = false
            videoPlaneRevert = "decision_error"
        }
    }

    /**
     * Решение "подключать ли видеоплоскость" на этом запуске.
     * Правило — [VideoPlaneLiveness.decide]; здесь только окружение:
     * SharedPreferences, версия сборки и причины завершения процесса.
     */
    private fun decideVideoPlane() {
        // The same file is reread by shouldRetryAfterAutoRevert and armedProcessExit during the
        // decision.
        val p = getSharedPreferences(PREFS, MODE_PRIVATE)
        // Дефолт: TV → true, иначе false.
        val defPlane = defaultVideoPlaneEnabled()
        // enabledSet tells a stored false apart from "never stored". Missing keys fall back to the
        // defaults shown, for example alive true and revertBuild -1.
        val decision = VideoPlaneLiveness.decide(
            VideoPlaneLiveness.Stored(
                enabled = p.getBoolean(VideoPlaneLiveness.K_ENABLED, defPlane),
                alive = p.getBoolean(VideoPlaneLiveness.K_ALIVE, true),
                retryCount = p.getLong(VideoPlaneLiveness.K_RETRY_COUNT, 0L),
                doubtfulStreak = p.getLong(VideoPlaneLiveness.K_DOUBTFUL_STREAK, 0L),
                revert = p.getString(VideoPlaneLiveness.K_REVERT, "") ?: "",
                revertBuild = p.getLong(VideoPlaneLiveness.K_REVERT_BUILD, -1L),
                enabledSet = p.contains(VideoPlaneLiveness.K_ENABLED),
                userOn = p.getBoolean(VideoPlaneLiveness.K_USER_ON, false),
                userOff = p.getBoolean(VideoPlaneLiveness.K_USER_OFF, false),
                remote = VideoPlaneLiveness.Remote.parse(
                    p.getString(VideoPlaneLiveness.K_REMOTE, null),
                ),
                deviceDefault = defPlane,
            ),
            object : VideoPlaneLiveness.Launch {
                // Plain values are taken when the object is built. The three functions below run
                // only if decide calls them.
                override val sdkInt = Build.VERSION.SDK_INT
                override val pid = Process.myPid().toLong()
                override val nowMs = System.currentTimeMillis()

                override fun retryGranted(): Boolean =
                    shouldRetryAfterAutoRevert(p)

                override fun versionCode(): Long = currentVersionCode()

                override fun armedExit() = armedProcessExit(p)
            },
        )

        // Writes are committed before the fields are set. If commit throws, the fields stay
        // untouched and applyVideoPlaneDecision marks the plane as not applied.
        commitWrites(p, decision.writes)

        // Published for getTransparencyMode, markStage, both attach methods and
        // getVideoPlaneState.
        videoPlaneApplied = decision.applied
        videoPlaneRevert = decision.revert
        videoPlaneRevertBuild = decision.revertBuild
        videoPlaneLiveness = decision.liveness
        videoPlaneReason = decision.reason
        videoPlaneRemoteRule = decision.remoteRule
    }

    /**
     * Применить записи правила синхронно через `commit()`: значение null
     * удаляет ключ, прочие типы кроме Boolean/Long/String недопустимы.
     */
    private fun commitWrites(
        p: SharedPreferences,
        writes: Map<String, Any?>,
    ) {
        // No editor is opened and nothing is written when the rule asks for no change.
        if (writes.isEmpty()) return
        val edit = p.edit()
        // All writes go through one editor. An unsupported value type throws before commit, so
        // none of the map's writes reach storage.
        writes.forEach { (key, value) ->
            when (value) {
                null -> edit.remove(key)
                is Boolean -> edit.putBoolean(key, value)
                is Long -> edit.putLong(key, value)
                is String -> edit.putString(key, value)
                else -> throw IllegalArgumentException("$key: ${value.javaClass}")
            }
        }
        // commit writes to disk before it returns, so the record survives even if the process dies
        // right after. Its boolean result is ignored.
        edit.commit()
    }

    /**
     * Причина завершения "вооружённого" процесса доступна только с API 30.
     */
    private fun armedProcessExit(
        p: SharedPreferences,
    ): VideoPlaneLiveness.ExitFact? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) armedProcessExitApi30(p) else null

    /**
     * Читает `getHistoricalProcessExitReasons` для сохранённого pid и
     * передаёт их в [VideoPlaneLiveness.armedExit]; при ошибке — null.
     */
    private fun armedProcessExitApi30(
        p: SharedPreferences,
    ): VideoPlaneLiveness.ExitFact? {
        return try {
            // The pid is stored as a Long. A missing value (0) or a non-positive one means no
            // process was armed, so there is nothing to look up.
            val pid = p.getLong(VideoPlaneLiveness.K_ARMED_PID, 0L).toInt()
            if (pid <= 0) return null
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            // maxNum 0 asks for every record the system still holds for that pid.
            val exits = am.getHistoricalProcessExitReasons(packageName, pid, 0)
            // Each record becomes (reason, importance, timestamp). VideoPlaneLiveness judges them
            // against the stored arming time, which is 0 if missing.
            VideoPlaneLiveness.armedExit(
                exits.map { Triple(it.reason, it.importance, it.timestamp) },
                p.getLong(VideoPlaneLiveness.K_ARMED_AT, 0L),
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Зафиксировать авто-откат плоскости: записи — из
     * [VideoPlaneLiveness.revertWrites], с текущей версией сборки.
     */
    private fun recordAutoRevert(
        p: SharedPreferences,
        reason: String,
    ) {
        // May be -1 when the version cannot be read; it is stored as given.
        val build = currentVersionCode()
        // videoPlaneApplied is left unchanged, so the running process keeps its plane. The record
        // only affects the next launch's decision.
        commitWrites(p, VideoPlaneLiveness.revertWrites(reason, build))
        videoPlaneRevert = reason
        videoPlaneRevertBuild = build
    }

    /**
     * Вызывается с Dart-стороны: записывает авто-откат с причиной
     * (пустая — "unspecified"). Возвращает true, если запись удалась.
     */
    private fun videoPlaneAutoRevert(reason: String): Boolean {
        return try {
            val p = getSharedPreferences(PREFS, MODE_PRIVATE)
            // An empty reason becomes "unspecified", so the stored revert is never blank. A
            // failure to get preferences or to commit returns false to Dart.
            recordAutoRevert(p, if (reason.isEmpty()) "unspecified" else reason)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Replies once to each request with a map whose "wid" is 0 on refusal, otherwise the Surface
     * ref plus "granted" as "WxH" and "gen". The reply comes at once if the buffer already has the
     * size, or later from surfaceChanged.
     */
    private fun videoPlaneAttach(
        srcW: Int,
        srcH: Int,
        result: MethodChannel.Result,
    ) {
        // Отказ = wid 0.
        if (!videoPlaneApplied || srcW <= 0 || srcH <= 0) {
            // Refused when this process did not apply the plane, or when either size is 0 or
            // negative.
            result.success(mapOf("wid" to 0L))
            return
        }
        val content = findViewById<android.view.ViewGroup>(android.R.id.content)
        var view = videoSurfaceView
        // The SurfaceView is created once and reused by every later attach.
        if (view == null) {
            // Поверхность видео — первым ребёнком content, под Flutter-view;
            // фокус и тач ей не нужны.
            view =
                SurfaceView(this).apply {
                    isFocusable = false
                    isFocusableInTouchMode = false
                    holder.addCallback(
                        object : SurfaceHolder.Callback {
                            override fun surfaceCreated(h: SurfaceHolder) = Unit

                            override fun surfaceChanged(
                                h: SurfaceHolder,
                                format: Int,
                                w: Int,
                                hh: Int,
                            ) {
                                // Every size change is recorded, even one that matches no request,
                                // so a later attach with that size can reply at once.
                                videoSurfaceGranted = "${w}x$hh"
                                // Only a buffer of exactly the requested size completes the
                                // pending request. For example, a request for 1920×1080 keeps
                                // waiting through a 1280×720 change.
                                if (w == pendingWidth && hh == pendingHeight) {
                                    // Each grant gets a new generation, so Dart and SurfaceGuard
                                    // can tell a reissued surface from an earlier one.
                                    videoSurfaceGeneration += 1
                                    val r = pendingAttach
                                    pendingAttach = null
                                    // With no pending request, SurfaceGuard still gets the new
                                    // generation, with ref 0.
                                    val wid = if (r != null) newGlobalObjectRef(h.surface) else 0L
                                    SurfaceGuard.surfaceGranted(
                                        SurfaceGuard.LAYER_VIDEO,
                                        videoSurfaceGeneration,
                                        wid,
                                    )
                                    r?.success(
                                        mapOf(
                                            "wid" to wid,
                                            "granted" to "${w}x$hh",
                                            "gen" to videoSurfaceGeneration,
                                        ),
                                    )
                                }
                            }

                            // Clearing granted makes the next attach wait for surfaceChanged
                            // again, even if the size matches.
                            override fun surfaceDestroyed(h: SurfaceHolder) {
                                surfaceGuardDestroyed(SurfaceGuard.LAYER_VIDEO)
                                videoSurfaceGranted = null
                            }
                        },
                    )
                }
            // Index 0 places the view first among content's children, behind the Flutter view. It
            // starts at 1×1 until a rect is applied.
            content.addView(view, 0, android.widget.FrameLayout.LayoutParams(1, 1))
            videoSurfaceView = view
            // Applies any rect that videoPlaneSetRect stored before the view existed.
            applyPendingRect()
        }
        // Повторный attach: прежний ожидающий запрос закрываем нулём;
        // новый получит wid по surfaceChanged либо сразу.
        pendingAttach?.success(mapOf("wid" to 0L))
        pendingAttach = null
        pendingWidth = srcW
        pendingHeight = srcH
        // A buffer already at this size produces no further surfaceChanged, so the request is
        // answered now. For example, granted "1920x1080" and a request of 1920×1080 reply at once,
        // while 1280×720 waits.
        if (videoSurfaceGranted == "${srcW}x$srcH") {
            videoSurfaceGeneration += 1
            val surface = videoSurfaceView!!.holder.surface
            val ref = newGlobalObjectRef(surface)
            SurfaceGuard.surfaceGranted(SurfaceGuard.LAYER_VIDEO, videoSurfaceGeneration, ref)
            result.success(
                mapOf(
                    "wid" to ref, "granted" to videoSurfaceGranted,
                    "gen" to videoSurfaceGeneration,
                ),
            )
        } else {
            pendingAttach = result
            // Asks for a buffer of the source size; the matching surfaceChanged above then
            // completes the request.
            videoSurfaceView!!.holder.setFixedSize(srcW, srcH)
        }
    }

    /**
     * Прямоугольник видео в окне Activity; применяется сразу, если
     * поверхность уже есть, иначе — при её создании.
     */
    private fun videoPlaneSetRect(
        l: Int,
        t: Int,
        w: Int,
        h: Int,
    ) {
        // Kept even when no view exists yet; the next attach that creates the view applies it.
        pendingRect = intArrayOf(l, t, w, h)
        applyPendingRect()
    }

    private fun applyPendingRect() {
        val view = videoSurfaceView ?: return
        val r = pendingRect ?: return
        // Размер и смещение задаются только через LayoutParams.
        val w = r[2].coerceAtLeast(1)
        val h = r[3].coerceAtLeast(1)
        // Only reported back through getVideoPlaneState as "dst".
        videoSurfaceDst = "${w}x$h"
        view.layoutParams =
            android.widget.FrameLayout.LayoutParams(w, h).apply {
                // Inside the FrameLayout content, the margins give the view's position in the
                // window.
                leftMargin = r[0]
                topMargin = r[1]
            }
        view.requestLayout()
    }

    /**
     * Разрешены ли dev-only мосты OSD-текстуры для этого пакета.
     */
    private fun osdDevToolsAllowed(): Boolean =
        OsdTextureHost.devToolsAllowed(
            packageName,
            applicationInfo.flags and
                android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0,
        )

    private var osdSurfaceView: SurfaceView? = null
    /**
     * Same roles as the video fields below, but for the OSD layer. Its reply key is "surface"
     * rather than "wid".
     */
    private var pendingOsdAttach: MethodChannel.Result? = null
    private var pendingOsdWidth = 0
    private var pendingOsdHeight = 0

    /**
     * "WxH" from the last surfaceChanged; null before the first one and after the surface is
     * destroyed.
     */
    private var osdSurfaceGranted: String? = null
    private var osdSurfaceGeneration = 0

    private var videoSurfaceView: SurfaceView? = null
    /**
     * The one Dart request still waiting for a buffer of pendingWidth×pendingHeight.
     */
    private var pendingAttach: MethodChannel.Result? = null
    private var pendingWidth = 0
    private var pendingHeight = 0

    /**
     * Прямоугольник видео: left, top, width, height.
     */
    private var pendingRect: IntArray? = null

    /**
     * "WxH" of the current video buffer, or null when there is none; it decides whether an attach
     * can reply at once.
     */
    private var videoSurfaceGranted: String? = null
    private var videoSurfaceDst: String? = null
    /**
     * Raised on every grant, whether the reply is immediate or comes from surfaceChanged.
     */
    private var videoSurfaceGeneration = 0

    private fun osdPlaneAttach(
        w: Int,
        h: Int,
        result: MethodChannel.Result,
    ) {
        // The refusal value 0 is used both for refusals and for closing a superseded request.
        val id = 0L
        // Зеркало videoPlaneAttach для слоя OSD.
        if (!videoPlaneApplied || w <= 0 || h <= 0) {
            result.success(mapOf("surface" to id))
            return
        }
        val content = findViewById<android.view.ViewGroup>(android.R.id.content)
        var view = osdSurfaceView
        if (view == null) {
            // Полупрозрачная поверхность над видео (media overlay).
            view =
                SurfaceView(this).apply {
                    // A media-overlay SurfaceView is composited above a regular SurfaceView such
                    // as the video one. The translucent format keeps alpha so the video shows
                    // through.
                    setZOrderMediaOverlay(true)
                    holder.setFormat(android.graphics.PixelFormat.TRANSLUCENT)
                    isFocusable = false
                    isFocusableInTouchMode = false
                    holder.addCallback(
                        object : SurfaceHolder.Callback {
                            override fun surfaceCreated(h: SurfaceHolder) = Unit

                            override fun surfaceChanged(
                                h: SurfaceHolder,
                                format: Int,
                                w: Int,
                                hh: Int,
                            ) {
                                osdSurfaceGranted = "${w}x$hh"
                                if (w == pendingOsdWidth && hh == pendingOsdHeight) {
                                    osdSurfaceGeneration += 1
                                    val r = pendingOsdAttach
                                    pendingOsdAttach = null
                                    val osdId = if (r != null) newGlobalObjectRef(h.surface) else 0L
                                    SurfaceGuard.surfaceGranted(
                                        SurfaceGuard.LAYER_OSD,
                                        osdSurfaceGeneration,
                                        osdId,
                                    )
                                    r?.success(
                                        mapOf(
                                            "surface" to osdId,
                                            "granted" to "${w}x$hh",
                                            "gen" to osdSurfaceGeneration,
                                        ),
                                    )
                                }
                            }

                            override fun surfaceDestroyed(h: SurfaceHolder) {
                                surfaceGuardDestroyed(SurfaceGuard.LAYER_OSD)
                                osdSurfaceGranted = null
                            }
                        },
                    )
                }
            // Unlike the video view, it is created at full window size.
            content.addView(
                view,
                0,
                android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            osdSurfaceView = view
        }
        // Вьюха всегда во всё окно (снимает парковку 1×1).
        view.layoutParams =
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            )
        view.requestLayout()
        // Closes an earlier waiting OSD request with 0 before the new one takes its place.
        pendingOsdAttach?.success(mapOf("surface" to id))
        pendingOsdAttach = null
        pendingOsdWidth = w
        pendingOsdHeight = h
        // As for video: a buffer already of this size gets no new surfaceChanged, so the reply is
        // sent now.
        if (osdSurfaceGranted == "${w}x$h") {
            osdSurfaceGeneration += 1
            val surface = osdSurfaceView!!.holder.surface
            val ref = newGlobalObjectRef(surface)
            SurfaceGuard.surfaceGranted(SurfaceGuard.LAYER_OSD, osdSurfaceGeneration, ref)
            result.success(
                mapOf(
                    "surface" to ref,
                    "granted" to osdSurfaceGranted,
                    "gen" to osdSurfaceGeneration,
                ),
            )
        } else {
            pendingOsdAttach = result
            // Completed by the OSD surfaceChanged once the buffer matches w×h.
            osdSurfaceView!!.holder.setFixedSize(w, h)
        }
    }

    /**
     * Парковка OSD-вьюхи: размер 1×1, буфер поверхности не трогаем.
     */
    private fun osdPlanePark() {
        val view = osdSurfaceView ?: return
        // Only the layout shrinks; the size set by setFixedSize stays as it was. Does nothing
        // before the first attach.
        view.layoutParams = android.widget.FrameLayout.LayoutParams(1, 1)
        view.requestLayout()
    }

    /**
     * Возврат OSD-вьюхи во всё окно, если она ещё не там.
     */
    private fun osdPlaneUnpark() {
        val view = osdSurfaceView ?: return
        val lp = view.layoutParams
        // Already full-window, so no new layout params are set and no layout pass is requested.
        if (lp != null &&
            lp.width == android.widget.FrameLayout.LayoutParams.MATCH_PARENT &&
            lp.height == android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        ) {
            return
        }
        view.layoutParams =
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            )
        view.requestLayout()
    }

    private fun isAndroidTV(): Boolean {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        val currentMode = uiModeManager.currentModeType
        // Определение TV по типу UI-мода Android.
        val isTV = currentMode == Configuration.UI_MODE_TYPE_TELEVISION
        Log.d("DeviceUtils", "isAndroidTV: currentMode=$currentMode, " +
            "UI_MODE_TYPE_TELEVISION=${Configuration.UI_MODE_TYPE_TELEVISION}, isTV=$isTV")
        return isTV
    }

    private fun getDevicePerformanceInfo(): Map<String, Any> {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        // Bytes to MiB by integer division. For example, 4294967296 bytes gives 4096.
        val totalRamMb = info.totalMem / 1048576
        val lowRam = am.isLowRamDevice
        val perfClass =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.VERSION.MEDIA_PERFORMANCE_CLASS else 0
        return mapOf(
            "totalRamMB" to totalRamMb,
            "isLowRamDevice" to lowRam,
            "mediaPerformanceClass" to perfClass,
            "sdkVersion" to Build.VERSION.SDK_INT,
        )
    }

    /**
     * Плоскость по умолчанию включена только на TV.
     */
    private fun defaultVideoPlaneEnabled(): Boolean =

        try {
            // If the UI-mode service fails, the plane is off by default.
            isAndroidTV()
        } catch (_: Throwable) {
            false
        }

    /**
     * Версия сборки: на API≥28 — `longVersionCode`, ниже — `versionCode`;
     * `-1`, если узнать не удалось.
     */
    private fun currentVersionCode(): Long =

        try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).let {
                // longVersionCode, on API 28 and up, also includes versionCodeMajor in its upper
                // bits.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode
                else it.versionCode.toLong()
            }
        } catch (_: Throwable) {
            -1L
        }

    /**
     * Дать ли плоскости повторную попытку после авто-отката: решение уже
     * записано, пользователь её не выключал, плоскость положена по умолчанию,
     * попыток меньше [MAX_AUTO_RETRIES] и сборка новее той, где был откат.
     */
    private fun shouldRetryAfterAutoRevert(p: SharedPreferences): Boolean {
        return try {
            // The checks return false in order. Any exception also gives false, so when the retry
            // cannot be judged, none is granted.
            if (!p.contains(VideoPlaneLiveness.K_ENABLED)) return false
            if (p.getBoolean(VideoPlaneLiveness.K_USER_OFF, false)) return false
            if (!defaultVideoPlaneEnabled()) return false
            val n = p.getLong(VideoPlaneLiveness.K_RETRY_COUNT, 0L)
            // The count is read here but not raised; raising it is left to the decision's writes.
            if (n >= MAX_AUTO_RETRIES) return false
            // With a revert build stored, only a strictly newer, known build qualifies. For
            // example, a revert at 41 refuses builds 41 and -1 but allows 42.
            if (p.contains(VideoPlaneLiveness.K_REVERT_BUILD)) {
                val cur = currentVersionCode()
                if (cur <= 0L || cur <= p.getLong(
                        VideoPlaneLiveness.K_REVERT_BUILD,
                        Long.MAX_VALUE,
                    )
                ) {
                    return false
                }
            } else if (p.getBoolean(VideoPlaneLiveness.K_RETRY_MIGRATED, false)) {
                return false
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Решение принимается только при свежем запуске, не при пересоздании.
        if (savedInstanceState == null) {
            // Read before any markStage in this process overwrites it, so it holds the last stage
            // the previous launch reached.
            lastStage =
                try {
                    getSharedPreferences(PREFS, MODE_PRIVATE)
                        .getString(K_STAGE, "") ?: ""
                } catch (_: Throwable) {
                    ""
                }
            applyVideoPlaneDecision()
            try {
                val rc = getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getLong(VideoPlaneLiveness.K_RETRY_COUNT, 0L)
                // Logging failures are ignored so they cannot block startup.
                Log.i(
                    "VideoPlane",
                    "decision: applied=$videoPlaneApplied revert=\"$videoPlaneRevert\" " +
                        "revertBuild=$videoPlaneRevertBuild retries=$rc " +
                        "lastStage=\"$lastStage\" liveness=\"$videoPlaneLiveness\" " +
                        "build=${currentVersionCode()}",
                )
            } catch (_: Throwable) {}
            markStage("decided")
        }
        // Marked before super.onCreate, so if the process dies inside it, the next launch reads
        // this stage as lastStage.
        markStage(if (videoPlaneApplied) "super.onCreate:plane" else "super.onCreate")
        // Must come after the decision, since FlutterActivity consults getTransparencyMode while
        // setting up here.
        super.onCreate(savedInstanceState)
        markStage("created")
    }

    override fun onStart() {
        // Each callback marks a stage before and after super, so the stored stage shows which side
        // of the call the process reached.
        markStage("onStart")
        super.onStart()
        markStage("onStart:done")
    }

    override fun onResume() {
        markStage("onResume")
        super.onResume()
        markStage("onResume:done")
    }

    // Синхронно записать стадию жизненного цикла, если плоскость включена.
    private fun markStage(stage: String) {
        // Stages are only tracked in processes that applied the plane. commit is synchronous so
        // the stage is on disk even if the process dies right after.
        if (!videoPlaneApplied) return
        try {
            getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit().putString(K_STAGE, stage).commit()
        } catch (_: Throwable) {
        }
    }

    // С плоскостью окно Flutter прозрачно, чтобы видео под ним было видно.
    override fun getTransparencyMode(): TransparencyMode =
        if (videoPlaneApplied) {
            // The Flutter view is transparent so the video SurfaceView behind it shows.
            TransparencyMode.transparent
        } else {
            super.getTransparencyMode()
        }

    /**
     * Непустые системные свойства о размере дисплея в виде "суффикс=значение"
     * через пробел; при ошибке рефлексии — пустая строка.
     */
    private fun readDisplayProperties(): String {
        // Read in this order; empty values are skipped.
        val keys =
            listOf(
                "vendor.display-size",
                "sys.display-size",
                "ro.vendor.display.size",
                "persist.vendor.display.size",
                "ro.surface_flinger.max_graphics_width",
                "ro.surface_flinger.max_graphics_height",
                "vendor.mtk.display.resolution",
                "persist.vendor.tv.resolution",
            )
        return try {
            // SystemProperties is not public API, so it is looked up by reflection as get(key,
            // default).
            val sp = Class.forName("android.os.SystemProperties")
            val get = sp.getMethod("get", String::class.java, String::class.java)
            keys
                .mapNotNull { k ->
                    val v = get.invoke(null, k, "") as String
                    // Each entry is named by the text after the key's last dot. For example,
                    // "ro.surface_flinger.max_graphics_width" gives "max_graphics_width=…" and
                    // "vendor.display-size" gives "display-size=…".
                    if (v.isNotEmpty()) "${k.substringAfterLast('.')}=$v" else null
                }.joinToString(" ")
        } catch (_: Throwable) {
            ""
        }
    }

    private fun getDisplayInfo(): Map<String, Any> {
        // A LinkedHashMap keeps the keys in insertion order for Dart.
        val out = LinkedHashMap<String, Any>()
        try {
            @Suppress("DEPRECATION")
            val display =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From API 30 the Activity's own display is used; older releases fall back to
                    // the window manager's default display.
                    this.display
                } else {
                    windowManager.defaultDisplay
                }
            val mode = display?.mode
            if (mode != null) {
                out["modeWidth"] = mode.physicalWidth
                out["modeHeight"] = mode.physicalHeight
            }
            if (display != null) {
                out["refreshRate"] = display.refreshRate
                val modes =
                    display.supportedModes
                        .map { "${it.physicalWidth}x${it.physicalHeight}" }
                        .toSet()
                out["supportedSizes"] = modes.joinToString(",")
            }
        } catch (e: Throwable) {
            // The error is stored instead of thrown, so the property and build fields below are
            // still gathered.
            out["modeError"] = e.toString()
        }
        try {
            val sp = Class.forName("android.os.SystemProperties")
            val getter =
                sp.getMethod(
                    "get",
                    String::class.java,
                    String::class.java,
                )
            // This property is also read by readDisplayProperties, where it is reported under the
            // key suffix.
            val v = getter.invoke(null, "vendor.display-size", "") as String
            if (v.isNotEmpty()) out["vendorDisplaySize"] = v
        } catch (e: Throwable) {
            out["vendorError"] = e.toString()
        }
        // Build.BOARD and Build.HARDWARE are always added; the "?: ''" keeps a null out of the
        // map.
        out["board"] = Build.BOARD ?: ""
        out["hardware"] = Build.HARDWARE ?: ""
        val props = readDisplayProperties()
        // The key is left out when no listed property has a value.
        if (props.isNotEmpty()) out["displayProps"] = props
        return out
    }

    /**
     * The engine is made by this Activity, so it is destroyed with it: a recreated Activity makes
     * its own, and the old one's plugins are detached.
     */
    override fun shouldDestroyEngineWithHost(): Boolean = true

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Plugins added here belong to this engine and are dropped with it, since the engine is
        // destroyed with the Activity.
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(SmbClientPlugin())
        flutterEngine.plugins.add(ApkInstallPlugin())
        flutterEngine.plugins.add(DiagnosticsPlugin())
        flutterEngine.plugins.add(TrustStorePlugin())
        flutterEngine.plugins.add(AudioSessionPlugin())
        flutterEngine.plugins.add(StorageInfoPlugin())
        flutterEngine.plugins.add(BriritoKeystorePlugin())

        // The host receives the engine renderer and the same JNI ref helper used for the
        // SurfaceViews.
        osdTextureHost = OsdTextureHost(flutterEngine.renderer) { newGlobalObjectRef(it) }
        // Must exist before a SurfaceView is destroyed, or surfaceGuardDestroyed has no channel to
        // report to.
        surfaceGuardChannel =
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                SURFACE_GUARD_CHANNEL,
            )

        // Every branch but "osdMemorySnapshot" answers through result here; that one passes result
        // on to OsdTextureHost.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            DEVICE_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "isTV" -> result.success(isAndroidTV())
                "getDisplayInfo" -> result.success(getDisplayInfo())
                "getVideoPlaneState" ->
                    result.success(
                        mapOf(
                            "applied" to videoPlaneApplied,
                            "revert" to videoPlaneRevert,
                            "revertBuild" to videoPlaneRevertBuild,
                            "lastStage" to lastStage,
                            "liveness" to videoPlaneLiveness,
                            "reason" to videoPlaneReason,
                            "remoteRule" to videoPlaneRemoteRule,
                            "generation" to videoSurfaceGeneration,
                            "granted" to (videoSurfaceGranted ?: ""),
                            "dst" to (videoSurfaceDst ?: ""),
                            "prefDefault" to defaultVideoPlaneEnabled(),
                            "osdGranted" to (osdSurfaceGranted ?: ""),
                            "osdGeneration" to osdSurfaceGeneration,
                        ) + (osdTextureHost?.state() ?: emptyMap()),
                    )
                "osdTextureAttach" -> result.success(
                    osdTextureHost?.attach(
                        call.argument<Int>("width") ?: 0,
                        call.argument<Int>("height") ?: 0,
                        call.argument<String>("backend") ?: "",
                    ) ?: mapOf("surface" to 0L),
                )
                "osdTextureProbe" -> {
                    // Probe and break are refused with a reason unless osdDevToolsAllowed allows
                    // this package and build.
                    if (!osdDevToolsAllowed()) {
                        result.success(mapOf("ok" to false, "why" to "dev builds only"))
                    } else {
                        result.success(osdTextureHost?.probe() ?: mapOf("ok" to false, "why" to "no host"))
                    }
                }
                "osdTextureBreak" -> {
                    if (!osdDevToolsAllowed()) {
                        result.success(mapOf("ok" to false, "why" to "dev builds only"))
                    } else {
                        result.success(osdTextureHost?.breakForTest() ?: mapOf("ok" to false, "why" to "no host"))
                    }
                }
                "osdMemorySnapshot" -> OsdTextureHost.memorySnapshot(result)
                "getDevicePerformanceInfo" -> result.success(getDevicePerformanceInfo())
                "osdPlaneAttach" -> osdPlaneAttach(
                    call.argument<Int>("width") ?: 0,
                    call.argument<Int>("height") ?: 0,
                    result,
                )
                "osdPlanePark" -> {
                    osdPlanePark()
                    result.success(true)
                }
                "osdPlaneUnpark" -> {
                    osdPlaneUnpark()
                    result.success(true)
                }
                "videoPlaneAttach" -> videoPlaneAttach(
                    call.argument<Int>("width") ?: 0,
                    call.argument<Int>("height") ?: 0,
                    result,
                )
                "videoPlaneSetRect" -> {
                    videoPlaneSetRect(
                        call.argument<Int>("left") ?: 0,
                        call.argument<Int>("top") ?: 0,
                        call.argument<Int>("width") ?: 1,
                        call.argument<Int>("height") ?: 1,
                    )
                    result.success(true)
                }
                "imeEditorProxy" -> {
                    // Only a Boolean true argument attaches; null or any other value detaches.
                    val shouldAttach = call.arguments == true
                    if (shouldAttach) {
                        imeEditorProxy.attach()
                    } else {
                        imeEditorProxy.detach()
                    }
                    result.success(null)
                }
                "videoPlaneAutoRevert" ->
                    result.success(
                        videoPlaneAutoRevert(
                            call.argument<String>("reason") ?: "",
                        ),
                    )
                else -> result.notImplemented()
            }
        }
    }
}
