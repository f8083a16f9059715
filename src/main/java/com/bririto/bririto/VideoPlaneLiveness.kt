package com.bririto.bririto

/**
 * The video-plane liveness layer. After every (re)start the plane has to prove it laid its
 * first frame (K_ALIVE); a launch that finds it armed but not alive judges the previous run
 * from its recorded process exit and either reverts the opt-in, excuses the exit, or counts
 * a doubtful launch.
 *
 * The decision does not touch android.* — the exit reasons are read by the caller and handed in.
 * Key names match the Dart side's shared-preferences keys.
 */
object VideoPlaneLiveness {

    const val K_ENABLED = "flutter.video_plane_enabled"             // Bool — video plane armed
    const val K_ALIVE = "flutter.video_plane_alive"                 // Bool — first frame proven, the heartbeat (handshake)
    const val K_RETRY_COUNT = "flutter.video_plane_retry_count"     // Long — granted retry launches, cleared on alive
    const val K_RETRY_MIGRATED = "flutter.video_plane_retry_migrated" // Bool — set when a granted retry enables the plane
    const val K_DOUBTFUL_STREAK = "flutter.video_plane_doubtful_streak" // Long — launches judged DEFERRED in a row, cleared on alive
    const val K_REVERT = "flutter.video_plane_revert"               // String — reason the opt-in was withdrawn (no_first_frame)
    const val K_REVERT_BUILD = "flutter.video_plane_revert_build"   // Long — build at the moment of revert; cleared when the plane is enabled again
    const val K_ARMED_PID = "flutter.video_plane_armed_pid"         // Long — PID of the armed run
    const val K_ARMED_AT = "flutter.video_plane_armed_at"           // Long — when the run was armed
    const val K_USER_ON = "flutter.video_plane_user_on"             // Bool — user opted in (also written by the one-time migration)
    const val K_USER_OFF = "flutter.video_plane_user_off"           // Bool — user opted out
    const val K_REMOTE = "flutter.video_plane_remote"               // String — the remote rule: hard:<rule>@<build> / soft:<rule>@<build> / on:<rule>@<build>; it applies only while <build> is the running version

    /** Doubtful launches in a row that end in a revert. */
    const val MAX_DOUBTFUL_LAUNCHES = 2L

    /** Exit records older than the arming time minus this are not considered part of the armed run. */
    const val ARMED_AT_TOLERANCE_MS = 60_000L

    /** An exit at or below this importance (visible to the user) counts as a failing death. */
    const val IMPORTANCE_VISIBLE = 200

    /** Lowest SDK with a readable exit history; below it the opt-in is reverted. */
    const val MIN_SDK = 30

    const val NO_FIRST_FRAME = "no_first_frame"

    // Mirrors android.app.ApplicationExitInfo.
    const val REASON_UNKNOWN = 0
    const val REASON_EXIT_SELF = 1
    const val REASON_SIGNALED = 2
    const val REASON_LOW_MEMORY = 3
    const val REASON_CRASH = 4
    const val REASON_CRASH_NATIVE = 5
    const val REASON_ANR = 6
    const val REASON_INITIALIZATION_FAILURE = 7
    const val REASON_PERMISSION_CHANGE = 8
    const val REASON_EXCESSIVE_RESOURCE_USAGE = 9
    const val REASON_USER_REQUESTED = 10
    const val REASON_USER_STOPPED = 11
    const val REASON_DEPENDENCY_DIED = 12
    const val REASON_OTHER = 13
    const val REASON_FREEZER = 14
    const val REASON_PACKAGE_STATE_CHANGE = 15
    const val REASON_PACKAGE_UPDATED = 16

    /** Kill reasons the video-plane opt-in cannot live with — they revert it. */
    val CRASH_REASONS = setOf(REASON_CRASH, REASON_CRASH_NATIVE, REASON_ANR, REASON_INITIALIZATION_FAILURE)

    /** Exits caused from outside the app: the plane is not blamed for them. */
    val EXTERNAL_REASONS = setOf(
        REASON_PERMISSION_CHANGE,
        REASON_USER_STOPPED,        // force-stop
        REASON_PACKAGE_STATE_CHANGE,
        REASON_PACKAGE_UPDATED,
    )

    /**
     * What the stored preferences say, read by the caller and handed in.
     */
    data class Stored(
        val enabled: Boolean,
        val alive: Boolean,
        val retryCount: Long,
        val doubtfulStreak: Long,
        val revert: String,          // "" = no entry; the reason (no_first_frame) otherwise
        val revertBuild: Long,       // the build at the moment of revert
        val enabledSet: Boolean = true,  // whether K_ENABLED is present at all
        val userOn: Boolean = false,   // flutter.video_plane_user_on
        val userOff: Boolean = false,  // flutter.video_plane_user_off
        val remote: Remote = Remote.NONE, // parsed flutter.video_plane_remote
        val deviceDefault: Boolean = true, // device-level default; when false, an explicit enable is migrated into user_on
    )

    enum class Verdict { REVERT, EXCUSED, DEFERRED }

    /**
     * The classifier. [doubtfulBefore] is the streak as stored (this layer has not yet
     * incremented it); DEFERRED increments it to +1, at [MAX_DOUBTFUL_LAUNCHES] — REVERT.
     */
    fun judge(sdkInt: Int, exit: ExitFact?, doubtfulBefore: Long): Verdict = when {
        // Below MIN_SDK there is no exit history to read, so the check comes first and the verdict
        // is REVERT no matter what the streak holds.
        sdkInt < MIN_SDK -> Verdict.REVERT // no reading → no verdict → no flip, period
        // Crash reasons are tested before external ones and before importance, so a crash always
        // reverts, even when it happened in the background.
        exit != null && exit.reason in CRASH_REASONS -> Verdict.REVERT
        exit != null && exit.reason in EXTERNAL_REASONS -> Verdict.EXCUSED
        // Reached only for exits that are neither crash nor external, so a force-stop while
        // visible is still excused.
        exit != null && exit.importance <= IMPORTANCE_VISIBLE -> Verdict.REVERT // died while visible
        // no exit record, or an unclassified one → flake or poison, we do not know
        doubtfulBefore + 1 >= MAX_DOUBTFUL_LAUNCHES -> Verdict.REVERT
        else -> Verdict.DEFERRED
    }

    /**
     * The exit of the armed run: the newest record not older than [armedAtMs] minus
     * [ARMED_AT_TOLERANCE_MS], or null if there is none.
     */
    fun armedExit(
        records: List<Triple<Int, Int, Long>>, // (reason, importance, timestamp)
        armedAtMs: Long,
    ): ExitFact? =
        records
            .filter { it.third >= armedAtMs - ARMED_AT_TOLERANCE_MS }
            .maxByOrNull { it.third }
            ?.let { (reason, importance, _) -> ExitFact(reason, importance) }

    /** Human-readable liveness evidence: the verdict plus reason/importance of the exit. */
    fun label(verdict: Verdict, exit: ExitFact?): String {
        // "unreadable" stands for a missing exit record, including every launch below MIN_SDK.
        val fact = if (exit == null) "unreadable" else "${reasonName(exit.reason)}/${exit.importance}"
        return when (verdict) {
            Verdict.REVERT -> "revert:$fact"
            Verdict.EXCUSED -> "excused:$fact"
            Verdict.DEFERRED -> "deferred:$fact"
        }
    }

    /**
     * Codes outside the known set render as OTHER(n), so they stay distinguishable from
     * REASON_OTHER.
     */
    fun reasonName(reason: Int): String = when (reason) {
        REASON_UNKNOWN -> "UNKNOWN"
        REASON_EXIT_SELF -> "EXIT_SELF"
        REASON_SIGNALED -> "SIGNALED"
        REASON_LOW_MEMORY -> "LOW_MEMORY"
        REASON_CRASH -> "CRASH"
        REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        REASON_ANR -> "ANR"
        REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        REASON_USER_REQUESTED -> "USER_REQUESTED"
        REASON_USER_STOPPED -> "USER_STOPPED"
        REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        REASON_OTHER -> "OTHER"
        REASON_FREEZER -> "FREEZER"
        REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        else -> "OTHER($reason)"
    }

    /** The recorded exit of a previous run, as handed in by the caller. */
    data class ExitFact(
        val reason: Int,
        val importance: Int,
    )

    /**
     * `!applied` ⇒ [revert]/[revertBuild] are the revert entry as it stands or is written.
     * `applied` ⇒ an empty [revert] means no revert entry.
     */
    data class Decision(
        val applied: Boolean,
        val revert: String,
        val revertBuild: Long,
        val liveness: String,
        /** value = null ⇒ remove the entry. */
        val writes: Map<String, Any?>,
        /** Which rule decided — one of [Flag]. */
        val reason: String = Flag.DEFAULT,
        /** The remote rule's name when a remote rule decided, "" otherwise. */
        val remoteRule: String = "",
    )

    /**
     * Everything the layer cannot know itself, sampled and handed in by the caller: the clock,
     * the PID, the build, the SDK level, the retry budget and the exit of the armed run.
     */
    interface Launch {
        val nowMs: Long
        val pid: Long
        val sdkInt: Int
        fun versionCode(): Long
        /** Whether a retry of the disabled plane may start now. */
        fun retryGranted(): Boolean
        /** Below [MIN_SDK] this is never called — there is no exit history to consult. */
        fun armedExit(): ExitFact?
    }

    /** The values of [Decision.reason]. */
    object Flag {
        const val REMOTE_HARD = "remote_hard"
        const val REMOTE_BLOCK = "remote_block"
        const val REMOTE_ON = "remote_on"
        const val USER_ON = "user_on"
        const val USER_OFF = "user_off"
        const val SELF_HEAL = "self_heal"
        const val DEFAULT = "default"
    }

    /** Decides this launch's state of the video plane and the preference writes to apply. */
    fun decide(given: Stored, launch: Launch): Decision {
        // Migration rule, folded into persistent state BEFORE any rule acts — a single fork.
        val migrate = !given.deviceDefault && given.enabledSet && given.enabled &&
            !given.userOn && !given.userOff
        // A remote rule set for another build is stale and must not decide — as if it had
        // never been set.
        val stale = given.remote.kind != RemoteKind.NONE && given.remote.build != launch.versionCode()
        // Migration and staleness are folded into the state before any rule runs, so decideWith
        // and reasonFor both see the migrated user_on and treat a stale remote rule as NONE.
        val stored = given.copy(
            userOn = given.userOn || migrate,
            remote = if (stale) Remote.NONE else given.remote,
        )

        val decision = decideWith(stored, launch)
        // The user_on write is added only when migrating, so the next launch no longer migrates.
        return if (migrate) decision.copy(
            writes = decision.writes + (K_USER_ON to true),
        ) else decision
    }

    private fun decideWith(stored: Stored, launch: Launch): Decision {
        // An opt-out cancels an opt-in, so only user_on without user_off escapes a soft block.
        val userOn = stored.userOn && !stored.userOff
        // The blocked branches write nothing, so the stored revert entry and every other key stay
        // as they are.
        val decision = when {
            // Hard block: nothing overrides it.
            stored.remote.kind == RemoteKind.HARD_BLOCK -> Decision(false, stored.revert, stored.revertBuild, "", emptyMap())
            // Soft block: escapable via user_on.
            stored.remote.kind == RemoteKind.SOFT_BLOCK && !userOn -> Decision(false, stored.revert, stored.revertBuild, "", emptyMap())
            // Remote enable only where K_ENABLED was never written.
            stored.remote.kind == RemoteKind.ENABLE && !stored.enabledSet && !stored.enabled ->
                handshake(stored.copy(enabled = true), launch)
            else -> handshake(stored, launch)
        }
        // The reason is derived after the decision, from the same adjusted state. The remote rule
        // name is reported only when a remote flag decided.
        val reason = reasonFor(stored, decision.applied, decision.revert, userOn)
        return decision.copy(
            reason = reason,
            remoteRule = if (reason == Flag.REMOTE_HARD || reason == Flag.REMOTE_BLOCK || reason == Flag.REMOTE_ON) stored.remote.rule else "",
        )
    }

    /** Which rule decided; the first match wins. */
    private fun reasonFor(stored: Stored, applied: Boolean, revert: String, userOn: Boolean): String = when {
        // user_off is named only while the plane is off; with the plane on, the later rules decide
        // the label.
        stored.userOff && !stored.enabled -> Flag.USER_OFF
        stored.remote.kind == RemoteKind.HARD_BLOCK -> Flag.REMOTE_HARD
        userOn -> if (applied) Flag.USER_ON else Flag.SELF_HEAL
        stored.remote.kind == RemoteKind.SOFT_BLOCK -> Flag.REMOTE_BLOCK
        // When the plane stays off and a revert entry stands, the label is self_heal rather than
        // default.
        applied || revert.isEmpty() ->
            if (stored.remote.kind == RemoteKind.ENABLE && applied && !stored.enabledSet && !stored.enabled) Flag.REMOTE_ON
            else Flag.DEFAULT
        else -> Flag.SELF_HEAL
    }

    private fun handshake(stored: Stored, launch: Launch): Decision {
        // ── The plane is off: enable it only on a granted retry ─────────────────
        if (!stored.enabled) {
            // Without a granted retry nothing is written, and the existing revert entry is kept in
            // the decision.
            if (!launch.retryGranted()) return Decision(false, stored.revert, stored.revertBuild, "", emptyMap())
            // A granted retry clears the revert entry, counts the retry and resets the doubtful
            // streak in the same batch that arms the run.
            return Decision(
                true, "", -1L, "",
                armed(launch) + mapOf(
                    K_ENABLED to true,
                    K_REVERT to "", K_REVERT_BUILD to null,
                    K_RETRY_MIGRATED to true,
                    K_RETRY_COUNT to (stored.retryCount + 1),
                    K_DOUBTFUL_STREAK to null,
                ),
            )
        }

        // ── alive, the heartbeat beats ──────────────────────────────────────────
        if (stored.alive) return Decision(
            true, "", -1L, "",
            armed(launch) + mapOf(
                K_REVERT to "", K_REVERT_BUILD to null,
                K_RETRY_COUNT to null, K_DOUBTFUL_STREAK to null,
            ),
        )

        // ── armed, first frame missing ──────────────────────────────────────────
        val exit = if (launch.sdkInt >= MIN_SDK) launch.armedExit() else null
        // judge receives the streak as stored. Only the DEFERRED branch writes the +1.
        val verdict = judge(launch.sdkInt, exit, stored.doubtfulStreak)
        val liveness = label(verdict, exit)
        return when (verdict) {
            Verdict.REVERT -> {
                val build = launch.versionCode()
                Decision(false, NO_FIRST_FRAME, build, liveness, revertWrites(NO_FIRST_FRAME, build))
            }

            // EXCUSED re-arms but writes no streak, so an excused exit neither grows nor clears
            // it.
            Verdict.EXCUSED -> Decision(true, "", -1L, liveness, armed(launch))

            Verdict.DEFERRED -> Decision(
                true, "", -1L, liveness,
                armed(launch) + (K_DOUBTFUL_STREAK to stored.doubtfulStreak + 1),
            )
        }
    }

    /** Re-armed run: a fresh PID and arming time are written, and alive is reset. */
    private fun armed(launch: Launch): Map<String, Any?> = mapOf(
        K_ALIVE to false,
        K_ARMED_PID to launch.pid,
        K_ARMED_AT to launch.nowMs,
    )

    /**
     * The revert write: gate off + alive set + cause + build + streak cleared in one batch.
     */
    fun revertWrites(reason: String, build: Long): Map<String, Any?> = mapOf(
        K_ENABLED to false,
        K_ALIVE to true,
        K_REVERT to reason, K_REVERT_BUILD to build,
        K_DOUBTFUL_STREAK to null,
    )

    /** A parsed remote rule ([K_REMOTE]). */
    data class Remote(
        val kind: RemoteKind,
        val rule: String,
        val build: Long = -1L,
    ) {
        companion object {
            /**
             * NONE keeps build -1, but decide only compares the build when the kind is not NONE.
             */
            val NONE = Remote(RemoteKind.NONE, "")

            /** The rule name; anything else parses to [NONE]. */
            private val RULE = Regex("""^[A-Za-z0-9][A-Za-z0-9_.\-]{0,63}$""")

            /** The build suffix: at most 19 digits, overflow is caught by toLongOrNull. */
            private val BUILD = Regex("""^[1-9][0-9]{0,18}$""")

            /** Parses `<kind>:<rule>@<build>`; anything malformed is [NONE]. */
            fun parse(raw: String?): Remote {
                if (raw == null) return NONE
                val colon = raw.indexOf(':')
                if (colon <= 0) return NONE
                val at = raw.lastIndexOf('@')
                // lastIndexOf keeps everything after the last '@' as the build. An '@' placed
                // before the colon, or an empty kind before the colon, is rejected.
                if (at <= colon) return NONE
                val rule = raw.substring(colon + 1, at)
                if (!RULE.matches(rule)) return NONE
                val buildText = raw.substring(at + 1)
                // The regex allows no sign and no leading zero, with 1 to 19 digits. Nineteen
                // digits can exceed Long.MAX_VALUE (9223372036854775807); toLongOrNull then gives
                // null and the rule parses to NONE.
                if (!BUILD.matches(buildText)) return NONE
                val build = buildText.toLongOrNull() ?: return NONE
                // The kind is matched exactly and case-sensitively. Example: "soft:beta_1@42"
                // parses to SOFT_BLOCK, rule "beta_1", build 42.
                val kind = when (raw.substring(0, colon)) {
                    "on" -> RemoteKind.ENABLE
                    "hard" -> RemoteKind.HARD_BLOCK
                    "soft" -> RemoteKind.SOFT_BLOCK
                    else -> return NONE
                }
                return Remote(kind, rule, build)
            }
        }
    }

    enum class RemoteKind { NONE, ENABLE, SOFT_BLOCK, HARD_BLOCK }

}
