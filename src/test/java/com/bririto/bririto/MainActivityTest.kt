package com.bririto.bririto

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val device = "com.bririto.app/device"

    private fun tv() {
        val ui = RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    @Test
    fun launchRegistersEveryPluginChannel() {
        val host = Host.launch()
        val probes = listOf(
            "com.bririto.smb_client" to "getStreamServerStatus",
            "com.bririto.apk_install" to "canRequestPackageInstalls",
            "com.bririto.app/diagnostics" to "getExitHistory",
            "com.bririto.app/truststore" to "getTrustAnchors",
            "com.bririto.app/audio_session" to "abandonFocus",
            "com.bririto.app/storage" to "availableBytes",
            "com.bririto.keystore" to "wireContract",
            device to "getVideoPlaneState",
        )
        for ((channel, method) in probes) {
            val r = host.call(channel, method, emptyMap<String, Any?>())
            assertTrue("$channel $method: $r", r.kind != "notImplemented")
        }
        assertEquals("notImplemented", host.call(device, "noSuchMethod").kind)
    }

    @Test
    fun phoneAnswersDeviceFactsWithPlaneOff() {
        val host = Host.launch()
        assertEquals(false, host.ok<Boolean>(device, "isTV"))
        val display = host.ok<Map<String, Any?>>(device, "getDisplayInfo")
        assertTrue(display.toString(), (display["modeWidth"] as Int?) ?: 0 > 0)
        assertTrue(display.containsKey("refreshRate") && display.containsKey("board"))
        val perf = host.ok<Map<String, Any?>>(device, "getDevicePerformanceInfo")
        assertEquals(35, perf["sdkVersion"])
        assertTrue((perf["totalRamMB"] as Long) >= 0)
        assertFalse(host.ok<Map<String, Any?>>(device, "getVideoPlaneState")["applied"] as Boolean)
        assertFalse(host.activity.window.decorView.background is ColorDrawable &&
            (host.activity.window.decorView.background as ColorDrawable).alpha == 0)
    }

    @Test
    fun tvAnswersIsTvAndAppliesThePlane() {
        tv()
        val host = Host.launch()
        assertEquals(true, host.ok<Boolean>(device, "isTV"))
        val state = host.ok<Map<String, Any?>>(device, "getVideoPlaneState")
        assertEquals(true, state["applied"])
        assertEquals(0, (host.activity.window.decorView.background as ColorDrawable).alpha)
    }
}
