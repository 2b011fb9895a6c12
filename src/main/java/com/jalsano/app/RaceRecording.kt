/*
 * Records a pilot's position fixes against a bundled race course and queues them for upload. The
 * run's metadata lives in an in-memory JSON object that mirrors a journal entry and a preference
 * key, so a restarted process picks the same run back up. Each accepted fix is matched to the
 * route, checked for note passages, and appended to the journal together with an updated copy of
 * the metadata. flush() then batches pending points and run summaries into one PATCH request, with
 * at most one request in flight. A successful response acknowledges the batch and immediately
 * drains the next one.
 */
package com.jalsano.app

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.abs

// Local capture + lossless upload queue. Points are journaled before any
// network attempt; upload is best-effort and only compact acknowledgments clear
// the queue, so latency and transient absence never lose the evidence.
class RaceRecording(
    private val context: Context,
    private val journal: RaceJournal = RaceJournal(context),
    private val sender: RaceSender = RaceSender { updates, callback ->
        FirebaseRest.patch("", updates.toString(), callback)
    },
    private val mayUpload: () -> Boolean = {
        runCatching { PilotAccess.isRegistered(context) }.getOrDefault(false)
    },
    private val sound: (() -> Unit)? = null,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("baja_argentina", Context.MODE_PRIVATE)
    // Restores the open run at construction by reading the run id saved in preferences and looking
    // it up in the journal; it stays null if no id is stored.
    private var meta: JSONObject? = prefs.getString("recordingRunId", null)?.let(journal::run)
    private var pack: NavigationPackage? = null
    private var previous: Pair<ValidationSample, Long>? = null
    // Route kilometre of the last trusted fix, passed to nearest() as a search hint;
    // progressElapsed records when it was set.
    private var progress: Double? = null
    private var progressElapsed = Long.MIN_VALUE
    // Rebuild the in-memory validator from the committed journal after process death.
    private var validator = VignetteValidator(
        meta?.let { journal.knownNotes(it.getString("runId")) } ?: emptySet()
    )
    // Long.MIN_VALUE means nothing has been stored yet, so the next fix always becomes a durable
    // point.
    private var lastRecordedElapsed = Long.MIN_VALUE
    private var heartbeatAt = Long.MIN_VALUE
    // Identity of the last fix processed, so a location delivered twice is ignored.
    private var lastFixKey = ""
    var lastUploadFailed = false
        private set
    private var inFlight = false

    val runId: String? get() = meta?.getString("runId")
    val raceId: String? get() = meta?.optString("raceId")
    val pendingPoints: Int get() = journal.pendingCount()
    val active: Boolean get() = meta?.optString("status") == "RECORDING"

    @Synchronized
    fun select(
        race: BundledRace,
        courseId: String,
        loaded: NavigationPackage? = null,
        newRun: Boolean = false,
    ): String {
        // Keeps the current run only when it is still recording and its race, course, revision and
        // safety session all match. Any mismatch, or newRun, closes it and opens a fresh run.
        val course = BundledRaces.course(race, courseId) ?: error("Etapa no disponible")
        val safetySessionId = prefs.getString("activeSessionId", "local") ?: "local"
        if (
            !newRun && active && meta?.optString("raceId") == race.id &&
            meta?.optString("courseId") == courseId &&
            meta?.optString("revision") == course.revision &&
            meta?.optString("safetySessionId") == safetySessionId
        ) {
            pack = loaded ?: pack
            return runId!!
        }
        // This does nothing when no run is active; otherwise it closes and flushes the old run
        // before its metadata is replaced.
        finish("CAMBIO_DE_RECORRIDO")
        val vehicleId = PilotRegistration.vehicleId(context)
        val runId = "race_" + UUID.randomUUID()
        val navigation = loaded ?: NavigationStore.bundled(context, race.id, courseId)
        meta = JSONObject().apply {
            put("schemaVersion", 1)
            put("runId", runId)
            put("vehicleId", vehicleId)
            put("number", prefs.getString("number", vehicleId))
            put("safetySessionId", safetySessionId)
            put("raceId", race.id)
            put("raceName", race.name)
            put("courseId", courseId)
            put("courseLabel", course.label)
            put("revision", course.revision)
            put("name", prefs.getString("name", "") ?: "")
            put("category", prefs.getString("category", "") ?: "")
            put("openedAt", System.currentTimeMillis())
            put("status", "RECORDING")
            put("lengthKm", navigation.geometry.lengthKm)
            put("noteCount", navigation.notes.size)
            put("recordedPointCount", 0)
            put("passedNoteCount", 0)
            put("source", "baja-argentina-android-v0.1.13")
        }
        // The run is journaled and its id committed synchronously before any upload, so a crash
        // right after select still restores this run.
        journal.saveRun(meta!!)
        prefs.edit().putString("recordingRunId", runId).commit()
        pack = navigation
        // A new run starts with no validated notes, no route hint and no previous sample, so
        // nothing carries over from the old run's interpolation.
        validator = VignetteValidator()
        progress = null
        previous = null
        lastRecordedElapsed = Long.MIN_VALUE
        lastFixKey = ""
        flush()
        return runId
    }

    @Synchronized
    fun finish(reason: String = "PILOTO_FINALIZA") {
        // Calling this again after closing, or with no run, is a no-op.
        if (!active) return
        SpeedRecording.get(context).resetSession(reason)
        meta!!.put("status", "CLOSED").put("closedAt", System.currentTimeMillis())
            .put("closeReason", reason)
        journal.saveRun(meta!!)
        flush()
    }

    @Synchronized
    fun revokeProfile() {
        finish("PERFIL_ELIMINADO")
        journal.archiveProfile()
        meta = null
        pack = null
        prefs.edit().remove("recordingRunId").commit()
    }

    @Synchronized
    fun observe(location: Location): List<JSONObject> {
        // The gates run in order: a restricted UI closes the run, while the safety-stop, consent,
        // precise-location, active and coordinate-range checks just drop the fix.
        if (RaceUiAccess.restricted(context)) {
            finish("NAVEGACION_TERRAPIRATA")
            return emptyList()
        }
        if (prefs.getBoolean("safetyStopRequested", false)) return emptyList()
        if (!SafetyAccess.consent(context) || !SafetyAccess.hasPreciseLocation(context)) {
            return emptyList()
        }
        if (!active || !location.latitude.isFinite() || !location.longitude.isFinite() ||
            abs(location.latitude) > 90 || abs(location.longitude) > 180
        ) {
            return emptyList()
        }
        val safetySessionId = prefs.getString("activeSessionId", "local") ?: "local"
        // A change of safety session starts a new run for the same race and course, reusing the
        // loaded package.
        if (meta!!.optString("safetySessionId") != safetySessionId) {
            val race = BundledRaces.find(meta!!.getString("raceId")) ?: return emptyList()
            select(race, meta!!.getString("courseId"), pack, true)
        }
        val fixKey = "${location.provider}:${location.time}:${location.elapsedRealtimeNanos}:${location.latitude}:${location.longitude}"
        if (fixKey == lastFixKey) return emptyList()
        // If the package is not cached, it is loaded by the run's stored revision; if loading
        // fails, the fix is dropped.
        val navigation = pack ?: runCatching {
            NavigationStore.bundled(
                context,
                meta!!.getString("raceId"),
                meta!!.getString("courseId"),
                meta!!.getString("revision"),
            )
        }.getOrNull()?.also { pack = it } ?: return emptyList()

        val elapsed = SystemClock.elapsedRealtime()
        val nowMs = System.currentTimeMillis()
        val timestamp = location.time.takeIf { it > 0 } ?: nowMs
        // Fix age is measured on the monotonic clock; 0 is used when the fix has no elapsed
        // timestamp.
        val fixAgeMs = if (location.elapsedRealtimeNanos != 0L) {
            (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
        } else 0L
        val accuracy = if (location.hasAccuracy()) location.accuracy else Float.POSITIVE_INFINITY
        // Fresh means no more than 1 s in the future and no more than 10 s old; for example, a fix
        // 12 000 ms old is not fresh.
        val freshFix = fixAgeMs in -1_000L..10_000L
        // After more than 30 s without trusted progress, the last progress is dropped and the
        // nearest point is searched without that hint.
        if (progress != null && elapsed - progressElapsed > 30_000L) progress = null
        val nearest = navigation.geometry.nearest(location.latitude, location.longitude, progress)
        // Only a fresh fix with accuracy of 100 m or better that lies within 120 m of the route
        // advances the trusted progress.
        if (freshFix && accuracy <= 100 && nearest.distanceMeters <= 120) {
            progress = nearest.km
            progressElapsed = elapsed
        }
        val km = progress ?: nearest.km
        // The sample gets infinite accuracy unless it is a fresh GPS-provider fix.
        val sample = ValidationSample(
            km,
            nearest.distanceMeters,
            location.latitude,
            location.longitude,
            if (freshFix && location.provider == LocationManager.GPS_PROVIDER) accuracy
            else Float.POSITIVE_INFINITY,
            elapsed,
        )
        // Works on a copy seeded with the committed note ids, so the real validator changes only
        // after this step finishes without an exception.
        val passageValidator = VignetteValidator(validator.validatedIds)
        // The previous sample is fed to the copy first, so the new sample is judged after it.
        previous?.let { passageValidator.accept(navigation.notes, navigation.geometry, it.first) }
        val passageNotes = passageValidator.accept(navigation.notes, navigation.geometry, sample)
        val passages = passageNotes.map { note ->
            val proximityValidated = abs(km - note.km) <= 0.04 &&
                RouteGeometry.distance(
                    navigation.geometry.pointAt(note.km),
                    RoutePoint(location.latitude, location.longitude),
                ) <= 25.0
            val method: String
            val passageAt: Long
            if (proximityValidated) {
                method = "GPS_PROXIMITY"
                passageAt = timestamp
            } else {
                // Do NOT invent a pilot-observed event before the first valid sample.
                // If the previous valid sample is temporally tied to this one, interpolate.
                val before = previous
                val elapsedSpan = elapsed - (before?.first?.elapsedMs ?: elapsed)
                val timeSpan = timestamp - (before?.second ?: timestamp)
                // Interpolation needs a previous sample, forward progress, and wall-clock and
                // monotonic spans that agree within 2 s. Example: previous km 10.0 at t=1000, now
                // km 10.2 at t=3000, note at km 10.05 gives 1000 + 2000*0.05/0.2 = 1500.
                val canInterpolate = before != null && timeSpan > 0 &&
                    abs(timeSpan - elapsedSpan) <= 2_000 && km > before.first.km
                method = if (canInterpolate) "INTERPOLATED" else "GPS_SAMPLE_AFTER_CROSSING"
                passageAt = if (canInterpolate) {
                    before!!.second + (
                        timeSpan * (note.km - before.first.km) / (km - before.first.km)
                        ).toLong()
                } else {
                    timestamp
                }
            }
            JSONObject().apply {
                put("noteId", note.id)
                // noteIndex is 1-based; index 1 sets startedAt below, and an index equal to the
                // note count sets lastNoteAt.
                put("noteIndex", navigation.notes.indexOf(note) + 1)
                put("title", note.title)
                put("km", note.km)
                put("passageAt", passageAt)
                put("observedAt", timestamp)
                put("timeSource", if (location.time > 0) "GPS" else "DEVICE")
                put("method", method)
                put("estimated", !proximityValidated)
                put("lat", location.latitude)
                put("lng", location.longitude)
                put("accuracy", accuracy)
                put("offTrackMeters", nearest.distanceMeters)
                previous?.let { put("sampleBeforeAt", it.second) }
                put("sampleAfterAt", timestamp)
            }
        }
        // Store a durable point at most every 2 s; any passage always forms a durable point.
        if (lastRecordedElapsed != Long.MIN_VALUE &&
            elapsed - lastRecordedElapsed < 2_000 && passages.isEmpty()
        ) {
            // A throttled fix still advances the validator, previous sample and fix key, so
            // interpolation uses the latest sample even though no point is written.
            validator = passageValidator
            previous = sample to timestamp
            lastFixKey = fixKey
            return emptyList()
        }
        // The metadata is deep-copied through its JSON text, so meta stays unchanged if
        // journal.append throws.
        val newMeta = JSONObject(meta!!.toString())
        val sequence = newMeta.getLong("recordedPointCount") + 1
        // The point takes seq = recordedPointCount + 1; seq 1 is the first point of a run.
        val point = JSONObject().apply {
            put("vehicleId", newMeta.getString("vehicleId"))
            put("sessionId", newMeta.getString("runId"))
            put("runId", newMeta.getString("runId"))
            put("seq", sequence)
            put("raceId", newMeta.getString("raceId"))
            put("courseId", newMeta.getString("courseId"))
            put("revision", newMeta.getString("revision"))
            put("lat", location.latitude)
            put("lng", location.longitude)
            put("timestamp", timestamp)
            put("recordedAt", nowMs)
            put("timeSource", if (location.time > 0) "GPS" else "DEVICE")
            put("provider", location.provider)
            put(
                "freshGps",
                freshFix && location.provider == LocationManager.GPS_PROVIDER,
            )
            put("sampleAgeMs", fixAgeMs)
            if (location.hasAccuracy() && location.accuracy.isFinite() && location.accuracy >= 0) {
                put("accuracy", location.accuracy)
            }
            if (location.hasSpeed() && location.speed.isFinite()) {
                // Location speed is in metres per second; multiplying by 3.6 stores km/h, so 10
                // m/s becomes 36.
                put("speed", location.speed * 3.6)
            }
            if (location.hasBearing() && location.bearing.isFinite()) {
                put("heading", location.bearing)
            }
            if (location.hasAltitude() && location.altitude.isFinite()) {
                put("altitude", location.altitude)
            }
            put("km", km)
            put("offTrackMeters", nearest.distanceMeters)
            put("passages", JSONArray(passages))
            put("source", "baja-argentina-android-v0.1.13")
        }
        newMeta.put("recordedPointCount", sequence)
            .put("passedNoteCount", passageValidator.validatedIds.size)
            .put("lastRecordedAt", nowMs)
            .put("lastFixAt", timestamp)
        if (location.provider == LocationManager.GPS_PROVIDER && freshFix) {
            newMeta.put("lastGpsRecordedAt", nowMs)
        }
        passages.lastOrNull()?.let { newMeta.put("lastPassage", it) }
        passages.firstOrNull { it.getInt("noteIndex") == 1 }?.let {
            // startedAt is set only once, from the first passage of note 1.
            if (!newMeta.has("startedAt")) {
                newMeta.put("startedAt", it.getLong("passageAt"))
            }
        }
        passages.firstOrNull { it.getInt("noteIndex") == navigation.notes.size }?.let {
            newMeta.put("lastNoteAt", it.getLong("passageAt"))
        }
        // Metadata, point and passages are journaled together before in-memory state moves on; the
        // fields below are updated only after this call returns.
        journal.append(newMeta, point, passages)
        meta = newMeta
        validator = passageValidator
        previous = sample to timestamp
        lastRecordedElapsed = elapsed
        lastFixKey = fixKey
        // Validated note ids are also mirrored to preferences under a per-run key, written
        // asynchronously with apply().
        prefs.edit().putStringSet("recordedNotes.$runId", passageValidator.validatedIds.toSet())
            .apply()
        if (passages.isNotEmpty() && prefs.getBoolean("vignetteSound", true)) {
            playArrival(passages.size)
        }
        flush()
        return passages
    }

    private fun playArrival(count: Int) {
        val play = sound
        if (play != null) {
            // With an injected sound callback, it is called synchronously once per passage.
            repeat(count) { play() }
            return
        }
        val handler = Handler(Looper.getMainLooper())
        // Tones are staggered 380 ms apart on the main looper, and each 320 ms tone is released
        // 370 ms after it starts. Three passages start at 0, 380 and 760 ms; runCatching swallows
        // any tone failure.
        repeat(count) { index ->
            handler.postDelayed({
                runCatching {
                    val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 85)
                    tone.startTone(ToneGenerator.TONE_PROP_ACK, 320)
                    handler.postDelayed({ tone.release() }, 370)
                }
            }, index * 380L)
        }
    }

    @Synchronized
    fun flush() {
        // A single request is in flight at a time; calls made while one is pending return without
        // sending anything.
        if (inFlight || !mayUpload()) return
        val currentVehicle = PilotRegistration.uploadVehicleId(context)
        val pending = journal.pending(vehicleId = currentVehicle)
        val dirty = journal.dirtyRuns(currentVehicle)
        // Runs marked dirty are merged with runs that own pending points, deduplicated by id, and
        // limited to the current upload vehicle when there is one.
        val runs = (dirty + pending.map(RaceJournal.Point::run).distinct()
            .mapNotNull(journal::snapshot))
            .distinctBy(RaceJournal.Run::id)
            .filter { currentVehicle == null || it.payload.optString("vehicleId") == currentVehicle }
        if (pending.isEmpty() && runs.isEmpty()) return
        val payload = JSONObject()
        // The ".sv": "timestamp" object asks the database to fill in its server time on write.
        val timestamp = JSONObject().put(".sv", "timestamp")
        pending.forEach {
            val point = JSONObject(it.payload.toString()).put("receivedAt", timestamp)
            // Zero-padding seq to 12 digits makes key order follow numeric order; seq 7 becomes
            // 000000000007.
            payload.put("tracks/${point.getString("vehicleId")}/${it.run}/${it.seq.toString().padStart(12, '0')}", point)
        }
        runs.forEach { run ->
            val compact = JSONObject(run.payload.toString())
            val runPending = pending.count { it.run == run.id }
            // Uploaded counts synced points plus this batch. For example, 50 journaled, 40 synced
            // and 8 pending give uploaded 48 and backlog 2; syncComplete is true only when the run
            // is CLOSED and the backlog is 0.
            val uploaded = journal.count(run.id, synced = true) + runPending
            val backlog = journal.count(run.id) - uploaded
            compact.put("uploadedPointCount", uploaded)
                .put("pendingPointCount", backlog)
                .put("syncComplete", compact.optString("status") == "CLOSED" && backlog == 0)
                .put("receivedAt", timestamp)
            payload.put("vehicles/${compact.getString("vehicleId")}/raceRuns/${run.id}", compact)
            // The current run's summary is also written to the vehicle's navigation node.
            if (run.id == runId) {
                payload.put("vehicles/${compact.getString("vehicleId")}/navigation", compact)
            }
        }
        inFlight = true
        try {
            sender.send(payload) { success ->
                synchronized(this) {
                    inFlight = false
                    lastUploadFailed = !success
                    if (success) {
                        journal.acknowledge(pending, runs)
                        // After a success, it recurses to send whatever was queued meanwhile. A
                        // failure leaves everything pending until the next flush call.
                        flush()
                    }
                }
            }
        } catch (exception: Exception) {
            inFlight = false
            lastUploadFailed = true
        }
    }

    @Synchronized
    fun heartbeat() {
        flush()
        val now = SystemClock.elapsedRealtime()
        // The heartbeat is rate-limited to one every 10 s of monotonic time and needs an active
        // run, upload permission and a connection; the flush above runs regardless.
        if (!active || !mayUpload() || !BajaFirebase.connected ||
            (heartbeatAt != Long.MIN_VALUE && now - heartbeatAt < 10_000)
        ) return
        heartbeatAt = now
        val vehicle = meta!!.getString("vehicleId")
        FirebaseRest.patch(
            "vehicles/$vehicle",
            JSONObject()
                .put("navigationHeartbeat", JSONObject().put(".sv", "timestamp"))
                .toString(),
        )
    }

    companion object {
        private val engines = WeakHashMap<Context, RaceRecording>()

        @Synchronized
        fun get(context: Context): RaceRecording {
            val application = context.applicationContext
            // Keys on the application context, so every caller within one process shares a single
            // recorder.
            return engines.getOrPut(application) { RaceRecording(application) }
        }
    }
}
