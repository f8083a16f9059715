package com.bririto.bririto

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VideoPlaneTest {
    private val device = "com.bririto.app/device"
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    private fun tv() = shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    /** The display system's side of a SurfaceView: a holder with a real surface. */
    private class HostHolder(old: FakeSurfaceHolder) : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))
        init { old.callbacks.forEach { addCallback(it) } }
        override fun getSurface() = surface
    }

    private fun Host.content() = activity.findViewById<ViewGroup>(android.R.id.content)

    /** The SurfaceView at [index] of the content, given a host-backed holder. */
    private fun Host.surfaceHolder(index: Int = 0): FakeSurfaceHolder {
        val shadow = shadowOf(content().getChildAt(index) as SurfaceView)
        if (shadow.fakeSurfaceHolder is HostHolder) return shadow.fakeSurfaceHolder
        return HostHolder(shadow.fakeSurfaceHolder).also { ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", it) }
    }

    private fun Host.state() = ok<Map<String, Any?>>(device, "getVideoPlaneState")

    @Test
    fun firstLaunchOnTvAppliesThePlaneAndRecordsItsStages() {
        tv()
        val host = Host.launch()
        val state = host.state()
        assertEquals(true, state["applied"])
        assertEquals("default", state["reason"])
        assertFalse(prefs.getBoolean("flutter.video_plane_alive", true))
        assertTrue(prefs.contains("flutter.video_plane_armed_pid") && prefs.contains("flutter.video_plane_armed_at"))
        assertEquals("onResume:done", prefs.getString("flutter.video_plane_stage", ""))
    }

    @Test
    fun anArmedRunThatCrashedBeforeItsFirstFrameIsReverted() {
        tv()
        prefs.edit().putBoolean("flutter.video_plane_enabled", true).putBoolean("flutter.video_plane_alive", false)
            .putLong("flutter.video_plane_armed_pid", 4242).putLong("flutter.video_plane_armed_at", System.currentTimeMillis())
            .putString("flutter.video_plane_stage", "super.onCreate:plane").commit()
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setPid(4242)
            .setProcessName(app.packageName).setReason(ApplicationExitInfo.REASON_CRASH).setImportance(100)
            .setTimestamp(System.currentTimeMillis()).build())
        val host = Host.launch()
        val state = host.state()
        assertEquals(false, state["applied"])
        assertEquals("no_first_frame", state["revert"])
        assertEquals("revert:CRASH/100", state["liveness"])
        assertEquals("super.onCreate:plane", state["lastStage"])
        assertFalse(prefs.getBoolean("flutter.video_plane_enabled", true))
        assertEquals(1L, prefs.getLong("flutter.video_plane_revert_build", -1))
        assertEquals(mapOf("wid" to 0L), host.ok<Any>(device, "videoPlaneAttach", mapOf("width" to 1920, "height" to 1080)))
    }

    @Test
    fun autoRevertIsHonouredByTheNextLaunch() {
        tv()
        val first = Host.launch()
        assertEquals(true, first.ok<Boolean>(device, "videoPlaneAutoRevert", mapOf("reason" to "")))
        assertEquals("unspecified", prefs.getString("flutter.video_plane_revert", ""))
        first.controller.pause().stop().destroy()
        val next = Host.launch()
        assertEquals(false, next.state()["applied"])
        assertEquals("unspecified", next.state()["revert"])
    }

    @Test
    fun videoPlaneAttachWaitsForTheSurfaceAndReportsItsLoss() {
        tv()
        val host = Host.launch()
        host.ok<Boolean>(device, "videoPlaneSetRect", mapOf("left" to 10, "top" to 20, "width" to 640, "height" to 360))
        val pending = host.dart.send(device, "videoPlaneAttach", mapOf("width" to 1920, "height" to 1080))
        Host.pump()
        assertEquals(null, pending.reply())
        val view = host.content().getChildAt(0) as SurfaceView
        assertEquals(640 to 360, view.layoutParams.width to view.layoutParams.height)
        val holder = host.surfaceHolder()
        holder.emitSurfaceChanged(1, 1280, 720)
        assertEquals(null, pending.reply())
        holder.emitSurfaceChanged(1, 1920, 1080)
        @Suppress("UNCHECKED_CAST") val first = pending.await().value as Map<String, Any?>
        assertTrue((first["wid"] as Long) != 0L)
        assertEquals("1920x1080" to 1, first["granted"] to first["gen"])
        val again = host.ok<Map<String, Any?>>(device, "videoPlaneAttach", mapOf("width" to 1920, "height" to 1080))
        assertEquals(2, again["gen"])
        assertNotEquals(first["wid"], again["wid"])
        val state = host.state()
        assertEquals(listOf(2, "1920x1080", "640x360"), listOf(state["generation"], state["granted"], state["dst"]))
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        assertEquals(listOf(mapOf("layer" to 0, "outcome" to "released", "gen" to 2, "waitedUs" to 0L)),
            host.dart.received("com.bririto.app/surface_guard").map { it.arguments })
        assertEquals(mapOf("wid" to 0L), host.ok<Any>(device, "videoPlaneAttach", mapOf("width" to 0, "height" to 1080)))
    }

    /** Under Robolectric, as the app loads the native library: a JVM loads it in one class loader only. */
    @Test
    fun surfaceGuardDecodesTheNativeOutcome() {
        SurfaceGuard.surfaceDestroyed(1) // the guard lives per process: end any grant of an earlier test
        assertEquals(mapOf("layer" to 1, "outcome" to "notArmed", "gen" to -1, "waitedUs" to 0L), SurfaceGuard.surfaceDestroyed(1))
        SurfaceGuard.surfaceGranted(1, 0x123456, 99)
        assertEquals(mapOf("layer" to 1, "outcome" to "released", "gen" to 0x123456, "waitedUs" to 0L), SurfaceGuard.surfaceDestroyed(1))
    }

    @Test
    fun osdPlaneAttachParksAndUnparks() {
        tv()
        val host = Host.launch()
        val pending = host.dart.send(device, "osdPlaneAttach", mapOf("width" to 1280, "height" to 720))
        Host.pump()
        host.surfaceHolder().emitSurfaceChanged(1, 1280, 720)
        @Suppress("UNCHECKED_CAST") val r = pending.await().value as Map<String, Any?>
        assertEquals(listOf("1280x720", 1), listOf(r["granted"], r["gen"]))
        assertTrue((r["surface"] as Long) != 0L)
        val view = host.content().getChildAt(0) as SurfaceView
        host.ok<Boolean>(device, "osdPlanePark")
        assertEquals(1 to 1, view.layoutParams.width to view.layoutParams.height)
        host.ok<Boolean>(device, "osdPlaneUnpark")
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.width)
        assertEquals("1280x720", host.state()["osdGranted"])
    }

    @Test
    fun osdTextureAttachOnBothCarriersAndDevBridges() {
        val host = Host.launch()
        assertEquals(mapOf("ok" to false, "why" to "dev builds only"), host.ok<Any>(device, "osdTextureProbe"))
        assertEquals(mapOf("ok" to false, "why" to "dev builds only"), host.ok<Any>(device, "osdTextureBreak"))
        val st = host.ok<Map<String, Any?>>(device, "osdTextureAttach", mapOf("width" to 640, "height" to 360, "backend" to "surface_texture"))
        assertEquals(listOf("surface_texture", "640x360", 1), listOf(st["backend"], st["granted"], st["gen"]))
        assertTrue((st["surface"] as Long) != 0L)
        val ir = host.ok<Map<String, Any?>>(device, "osdTextureAttach", mapOf("width" to 640, "height" to 360, "backend" to "image_reader"))
        assertEquals(listOf("image_reader", 2), listOf(ir["backend"], ir["gen"]))
        assertNotEquals(st["textureId"], ir["textureId"])
        assertEquals("image_reader", host.state()["osdTexBackend"])

        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        host.ok<Any>(device, "osdTextureAttach", mapOf("width" to 640, "height" to 360, "backend" to "surface_texture"))
        assertEquals(true, host.ok<Map<String, Any?>>(device, "osdTextureProbe")["ok"])
        assertEquals(mapOf("ok" to true), host.ok<Any>(device, "osdTextureBreak"))
        val fresh = host.ok<Map<String, Any?>>(device, "osdTextureAttach", mapOf("width" to 640, "height" to 360, "backend" to "surface_texture"))
        assertNotEquals(st["textureId"], fresh["textureId"])
    }

    @Test
    fun osdMemorySnapshotAnswersTheMemoryMap() {
        val snap = Host.launch().ok<Map<String, Any?>>(device, "osdMemorySnapshot")
        assertEquals(setOf("totalPssKb", "graphicsKb", "nativeHeapKb", "javaHeapKb", "codeKb", "privateOtherKb"), snap.keys)
    }

    @Test
    fun imeEditorProxyTakesFocusAndForwardsToFlutter() {
        val host = Host.launch()
        val flutterView = host.content().getChildAt(0) as FlutterView
        host.ok<Any?>(device, "imeEditorProxy", true)
        val proxy = host.content().getChildAt(1) as ImeEditorProxy.ProxyView
        assertTrue(proxy.hasFocus())
        assertEquals(1 to 1, proxy.layoutParams.width to proxy.layoutParams.height)
        assertTrue(proxy.onCreateInputConnection(EditorInfo()) === flutterView.onCreateInputConnection(EditorInfo()))
        assertTrue(proxy.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)))
        assertFalse(proxy.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_A),
            host.dart.received("flutter/keyevent").map { (it.arguments as Map<*, *>)["keyCode"] })
        flutterView.requestFocus()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(proxy.hasFocus())
        host.ok<Any?>(device, "imeEditorProxy", false)
        assertEquals(1, host.content().childCount)
        assertTrue(flutterView.hasFocus())
    }
}
