package com.bririto.bririto

import com.bririto.bririto.VideoPlaneLiveness.ExitFact
import com.bririto.bririto.VideoPlaneLiveness.Remote
import com.bririto.bririto.VideoPlaneLiveness.RemoteKind
import com.bririto.bririto.VideoPlaneLiveness.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoPlaneRulesTest {
    private fun launch(build: Long = 42, exit: ExitFact? = null, retry: Boolean = false) = object : VideoPlaneLiveness.Launch {
        override val nowMs = 1_000L
        override val pid = 7L
        override val sdkInt = 35
        override fun versionCode() = build
        override fun retryGranted() = retry
        override fun armedExit() = exit
    }

    private fun stored(enabled: Boolean = true, alive: Boolean = true, remote: String? = null, deviceDefault: Boolean = true,
                       enabledSet: Boolean = true, userOn: Boolean = false) =
        VideoPlaneLiveness.Stored(enabled = enabled, alive = alive, retryCount = 0, doubtfulStreak = 0, revert = "",
            revertBuild = -1, enabledSet = enabledSet, userOn = userOn, userOff = false, remote = Remote.parse(remote),
            deviceDefault = deviceDefault)

    @Test
    fun judgeOrdersItsRules() {
        assertEquals(Verdict.REVERT, VideoPlaneLiveness.judge(29, ExitFact(10, 400), 0))
        assertEquals(Verdict.REVERT, VideoPlaneLiveness.judge(35, ExitFact(VideoPlaneLiveness.REASON_ANR, 400), 0))
        assertEquals(Verdict.EXCUSED, VideoPlaneLiveness.judge(35, ExitFact(VideoPlaneLiveness.REASON_USER_STOPPED, 100), 0))
        assertEquals(Verdict.REVERT, VideoPlaneLiveness.judge(35, ExitFact(VideoPlaneLiveness.REASON_SIGNALED, 200), 0))
        assertEquals(Verdict.DEFERRED, VideoPlaneLiveness.judge(35, null, 0))
        assertEquals(Verdict.REVERT, VideoPlaneLiveness.judge(35, null, 1))
    }

    @Test
    fun armedExitTakesTheNewestRecordOfTheArmedRun() {
        val records = listOf(Triple(4, 100, 900L), Triple(6, 200, 50_000L), Triple(2, 300, 40_000L))
        assertEquals(ExitFact(6, 200), VideoPlaneLiveness.armedExit(records, 100_000))
        assertNull(VideoPlaneLiveness.armedExit(records, 200_000))
        assertEquals("OTHER(99)", VideoPlaneLiveness.reasonName(99))
    }

    @Test
    fun remoteRulesParse() {
        assertEquals(Remote(RemoteKind.SOFT_BLOCK, "beta_1", 42), Remote.parse("soft:beta_1@42"))
        for (bad in listOf("SOFT:x@1", "soft:x@01", "soft:x", "@soft:x@1", "soft:-x@1", "on:x@99999999999999999999", ":x@1")) {
            assertEquals(bad, Remote.NONE, Remote.parse(bad))
        }
    }

    @Test
    fun decideMigratesAndAppliesRemoteRules() {
        // An explicit enable where the device default is off becomes the user's own opt-in.
        val migrated = VideoPlaneLiveness.decide(stored(deviceDefault = false), launch())
        assertEquals(true, migrated.writes["flutter.video_plane_user_on"])
        assertEquals("user_on", migrated.reason)
        val hard = VideoPlaneLiveness.decide(stored(remote = "hard:kill@42", userOn = true), launch())
        assertEquals(Triple(false, "remote_hard", "kill"), Triple(hard.applied, hard.reason, hard.remoteRule))
        assertTrue(hard.writes.isEmpty())
        assertTrue(VideoPlaneLiveness.decide(stored(remote = "soft:b@42", userOn = true), launch()).applied)
        // A rule for another build is stale.
        assertEquals("default", VideoPlaneLiveness.decide(stored(remote = "hard:kill@41"), launch()).reason)
        val on = VideoPlaneLiveness.decide(stored(enabled = false, enabledSet = false, remote = "on:r@42"), launch())
        assertEquals(Triple(true, "remote_on", "r"), Triple(on.applied, on.reason, on.remoteRule))
        val deferred = VideoPlaneLiveness.decide(stored(alive = false), launch())
        assertEquals(1L, deferred.writes["flutter.video_plane_doubtful_streak"])
        val retried = VideoPlaneLiveness.decide(stored(enabled = false), launch(retry = true))
        assertEquals(listOf(true, 1L), listOf(retried.applied, retried.writes["flutter.video_plane_retry_count"]))
    }

    @Test
    fun osdTextureRules() {
        assertEquals("image_reader", OsdTextureHost.effectiveBackend("image_reader", 29))
        assertEquals("surface_texture", OsdTextureHost.effectiveBackend("image_reader", 28))
        assertEquals("surface_texture", OsdTextureHost.effectiveBackend("other", 35))
        assertTrue(OsdTextureHost.primedAfterAttach(false, true) { false })
        assertFalse(OsdTextureHost.primedAfterAttach(true, true) { false })
        assertEquals(mapOf("osdTexBackend" to "image_reader", "osdTexConsumed" to 5L, "osdTexPrimed" to false),
            OsdTextureHost.samplingFields("image_reader", true, 1, 5))
        assertTrue(OsdTextureHost.devToolsAllowed("a.dev", false))
        assertFalse(OsdTextureHost.devToolsAllowed("a.devx", false))
    }
}
