package com.jalsano.app

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import org.json.JSONObject
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.max

// One speed record per session: the highest speed and the fixes above the category limit. The
// record is journaled on every fix and uploaded best-effort; only acknowledgments clear the queue.
class SpeedRecording(
    private val context: Context,
    private val journal: SpeedJournal = SpeedJournal(context),
    private val sender: (JSONObject, (Boolean) -> Unit) -> Unit = { updates, done ->
        FirebaseRest.patch("", updates.toString(), done)
    },
    private val mayUpload: () -> Boolean = {
        runCatching { PilotAccess.isRegistered(context) }.getOrDefault(false)
    },
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("baja_argentina", Context.MODE_PRIVATE)
    // The open session survives process death through its path in prefs and its journaled payload.
    private var path: String? = prefs.getString("speedSessionPath", null)
    private var session: JSONObject? = path?.let { open ->
        journal.all().firstOrNull { it.path == open }?.payload?.takeIf { it.optString("status") == "RECORDING" }
    }
    private var inFlight = false

    @Synchronized
    fun observe(location: Location) {
        val vehicleId = PilotRegistration.vehicleId(context)
        if (!location.hasSpeed() || !location.speed.isFinite() || vehicleId.isBlank()) return
        // A session opened under another vehicle id would never be uploaded for this one.
        if (session != null && session!!.optString("vehicleId") != vehicleId) resetSession("CAMBIO_VEHICULO")
        val speedKmh = location.speed * 3.6
        val limit = PilotCategories.selected(context)?.limitKmh
        val now = System.currentTimeMillis()
        val opened = session == null
        // Work on a copy so memory only changes after journal.save succeeds.
        val record = JSONObject((session ?: JSONObject()
            .put("sessionId", "speed_" + UUID.randomUUID())
            .put("vehicleId", vehicleId)
            .put("category", prefs.getString("category", "") ?: "")
            .put("maxKmh", 0.0)
            .put("excessCount", 0)
            .put("openedAt", now)
            .put("status", "RECORDING")).toString())
        record.put("limitKmh", limit ?: JSONObject.NULL)
            .put("maxKmh", max(record.optDouble("maxKmh", 0.0), speedKmh))
            .put("excessCount", record.optInt("excessCount") + if (limit != null && speedKmh > limit) 1 else 0)
            .put("lastAt", location.time.takeIf { it > 0 } ?: now)
        val recordPath = path.takeUnless { opened } ?: "vehicles/$vehicleId/speedSessions/${record.getString("sessionId")}"
        journal.save(mapOf(recordPath to record))
        session = record
        path = recordPath
        if (opened) prefs.edit().putString("speedSessionPath", recordPath).commit()
        flush()
    }

    @Synchronized
    fun flush() {
        // Without upload permission, records simply stay in the journal.
        if (inFlight || !mayUpload()) return
        val vehicle = PilotRegistration.uploadVehicleId(context) ?: return
        val rows = journal.pending(vehicle)
        if (rows.isEmpty()) return
        val updates = JSONObject()
        rows.forEach { updates.put(it.path, it.payload) }
        inFlight = true
        try {
            sender(updates) { ok ->
                synchronized(this) {
                    inFlight = false
                    if (ok) journal.acknowledge(rows)
                }
            }
        } catch (exception: Exception) {
            // A synchronous throw gets no callback, so the flag is cleared here.
            inFlight = false
        }
    }

    @Synchronized
    fun resetSession(reason: String) {
        val open = session ?: return
        val openPath = path ?: return
        journal.save(mapOf(openPath to JSONObject(open.toString())
            .put("status", "CLOSED")
            .put("closedAt", System.currentTimeMillis())
            .put("closeReason", reason)))
        session = null
        path = null
        prefs.edit().remove("speedSessionPath").commit()
        flush()
    }

    @Synchronized
    fun revokeProfile() {
        resetSession("PERFIL_ELIMINADO")
        journal.archiveProfile()
    }

    companion object {
        /**
         * Keyed by application context, so every caller in a process shares one instance.
         */
        private val instances = WeakHashMap<Context, SpeedRecording>()

        @Synchronized
        fun get(context: Context): SpeedRecording {
            val application = context.applicationContext
            return instances.getOrPut(application) { SpeedRecording(application) }
        }
    }
}
