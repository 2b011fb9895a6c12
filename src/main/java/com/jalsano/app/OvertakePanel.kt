/*
 * Shows the nearest other pilot within 300 m and lets the user send that pilot an overtake
 * request. A self-rescheduling tick runs a search every two seconds. Each search checks for a
 * fresh, accurate GPS fix, reads the shared live positions, and shows the result, enabling the
 * send button when a pilot is found. On confirm, a second search runs, and the request is
 * published only if the same vehicle is still nearest and its distance has moved by at most 20 m.
 * A generation counter, together with the busy, searching and closed flags, discards stale
 * callbacks and prevents overlapping work until dispose stops everything.
 */
package com.jalsano.app

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.graphics.Color
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import org.json.JSONObject

class OvertakePanel(
    context: Context,
    private val location: () -> Location?,
    private val close: () -> Unit,
    private val isConnected: () -> Boolean = { BajaFirebase.connected },
    private val readPositions: ((String?) -> Unit) -> Unit = { done ->
        FirebaseRest.get("livePositions") { done(it) }
    },
    private val publish: (JSONObject, (Boolean) -> Unit) -> Unit = { data, done ->
        FirebaseRest.patch("", data.toString()) { done(it) }
    },
    private val requestUid: () -> String? = { BajaFirebase.auth.currentUser?.uid }
) : LinearLayout(context) {
    // Bound to the main looper, so every flag and view change happens on the UI thread; network
    // callbacks are posted back here before they touch state.
    private val handler = Handler(Looper.getMainLooper())
    private val status = TextView(context)
    private val send = Button(context)
    // The pilot currently on screen; confirm compares it with a fresh search result before
    // sending.
    private var candidate: NearbyPilot? = null
    private var busy = false
    private var closed = false
    private var searching = false
    // Incremented by each search, by a timeout and by dispose; callbacks compare it with the value
    // they captured, so only the latest outstanding search can update the panel.
    private var searchGeneration = 0
    // Reschedules itself every 2000 ms until closed, skipping the search while a request is in
    // progress.
    private val tick = object : Runnable {
        override fun run() {
            if (closed) return
            if (!busy) search()
            handler.postDelayed(this, 2000)
        }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // Converts 16 dp to pixels; for example, a density of 2.75 gives 44 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        setBackgroundColor(Color.rgb(18, 24, 28))
        status.text = "Buscando pilotos cercanos…"
        status.textSize = 23f
        status.setTextColor(Color.WHITE)
        status.gravity = Gravity.CENTER
        status.setPadding(0, pad, 0, pad)
        addView(status)

        send.text = "ENVIAR SOLICITUD"
        send.textSize = 18f
        send.isEnabled = false
        send.setOnClickListener { confirm() }
        addView(send, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val cancel = Button(context)
        cancel.text = "CANCELAR"
        cancel.textSize = 18f
        cancel.setOnClickListener { dispose(); close() }
        addView(cancel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        handler.post(tick)
    }

    private fun search(done: ((NearbyPilot?) -> Unit)? = null) {
        if (closed || searching) return
        val here = location()
        val now = System.currentTimeMillis()
        // A fix is accepted only if its time is up to 5 s ahead of the clock or up to 15 s old,
        // and its accuracy is 100 m or better; a fix 20 s old is rejected. Calling done with null
        // lets confirm release busy.
        if (here == null || now - here.time !in -5000..15000 || !here.hasAccuracy() || here.accuracy > 100f) {
            show(null, "Esperando una ubicación GPS reciente y precisa.")
            done?.invoke(null)
            return
        }
        if (!isConnected()) {
            show(null, "Sin conexión. No se puede confirmar qué piloto está cerca.")
            done?.invoke(null)
            return
        }
        // Captured so that a response or timeout from an older search can be recognised and
        // ignored.
        val generation = ++searchGeneration
        searching = true
        // Abandons this search if the positions don't arrive in time
        val timeout = Runnable {
            if (closed || generation != searchGeneration) return@Runnable
            searchGeneration++
            searching = false
            show(null, "La búsqueda está demorando. Revisá la conexión.")
            done?.invoke(null)
        }
        // If the positions take more than 8 s, the timeout bumps the generation, so a late
        // response is dropped at the check below.
        handler.postDelayed(timeout, 8000)
        readPositions { recordsJson ->
            handler.post {
                if (closed || generation != searchGeneration) return@post
                handler.removeCallbacks(timeout)
                searching = false
                val preferences = context.getSharedPreferences("baja_argentina", MODE_PRIVATE)
                // The fix is re-checked because it may have gone stale while waiting on the
                // network.
                val currentHere = location()
                val currentNow = System.currentTimeMillis()
                val currentlyTrusted = currentHere != null &&
                    currentNow - currentHere.time in -5000..15000 &&
                    currentHere.hasAccuracy() &&
                    currentHere.accuracy <= 100f
                // A malformed payload, or no pilot in range, yields null; a failed read is parsed
                // as an empty object.
                val nearby = if (!currentlyTrusted) null else runCatching {
                    val records = JSONObject(recordsJson ?: "{}")
                    val ownId = PilotRegistration.vehicleId(context)
                    val ownDorsal = preferences.getString("number", "") ?: ""
                    OvertakePolicy.nearest(records, ownId, ownDorsal, currentHere.latitude, currentHere.longitude, System.currentTimeMillis())
                }.getOrNull()
                // A null payload means the read failed, so a connection message is shown instead
                // of the "no pilots within 300 m" message.
                show(nearby, if (recordsJson == null) "No se pudo consultar los pilotos. Revisá la conexión." else "No hay pilotos con posición reciente dentro de 300 metros.")
                done?.invoke(nearby)
            }
        }
    }

    private fun show(value: NearbyPilot?, message: String = "") {
        candidate = value
        status.text = value?.let(OvertakePolicy::question) ?: message
        send.isEnabled = value != null && !busy
    }

    private fun confirm() {
        val selected = candidate ?: return
        // Refusing while a search is running matters because search returns early without calling
        // done, which would leave busy set.
        if (busy || searching || closed) return
        busy = true
        send.isEnabled = false
        // Re-check the nearest pilot before sending the request
        search { nearby ->
            if (closed) return@search
            // The status has already been updated by search's own call to show.
            if (nearby == null) {
                busy = false
                return@search
            }
            // Example: selected at 120 m and now at 145 m differs by 25 m, which exceeds 20, so
            // the new value is shown for reconfirmation instead of sent.
            if (nearby.vehicleId != selected.vehicleId || abs(nearby.distanceMeters - selected.distanceMeters) > 20.0) {
                busy = false
                show(nearby)
                status.text = "Cambió el piloto cercano o la distancia.\n\n${OvertakePolicy.question(nearby)}"
                return@search
            }
            status.text = "Enviando solicitud al piloto Nº ${nearby.dorsal}…"
            val preferences = context.getSharedPreferences("baja_argentina", MODE_PRIVATE)
            val ownId = PilotRegistration.vehicleId(context)
            val uid = requestUid()
            if (uid == null) {
                busy = false
                show(null, "Iniciá el seguimiento para solicitar sobrepaso.")
                return@search
            }
            val activeNow = System.currentTimeMillis()
            // The request id joins the user id and the millisecond timestamp, and keys the request
            // under both paths below.
            val requestId = "${uid}_$activeNow"
            val request = JSONObject()
            request.put("active", true)
            request.put("vehicleId", ownId)
            request.put("vehicleNumber", ownId)
            request.put("number", preferences.getString("number", ownId))
            request.put("pilot", preferences.getString("name", ""))
            request.put("type", "OVERTAKE_REQUEST")
            request.put("target", nearby.vehicleId)
            request.put("targetVehicle", nearby.vehicleId)
            request.put("targetDorsal", nearby.dorsal)
            request.put("distanceMeters", nearby.distanceMeters)
            request.put("timestamp", activeNow)
            request.put("source", "baja-argentina-android-v0.1.21")
            val currentLocation = location()
            if (currentLocation != null) {
                request.put("lat", currentLocation.latitude)
                request.put("lng", currentLocation.longitude)
            }
            // One root-level patch writes the same request to alerts/<id> and
            // overtake/<target>/<id>.
            val updates = JSONObject().put("alerts/$requestId", request)
                .put("overtake/${nearby.vehicleId}/$requestId", request)
            publish(updates) { ok ->
                handler.post {
                    if (closed) return@post
                    status.text = if (ok) "Solicitud enviada al piloto Nº ${nearby.dorsal}." else "No se pudo enviar la solicitud."
                    send.isEnabled = false
                    // Stops the polling loop once the write result is known, whether or not it
                    // succeeded.
                    handler.removeCallbacks(tick)
                }
            }
        }
    }

    // Setting closed blocks ticks and callbacks, bumping the generation invalidates any in-flight
    // search, and clearing the handler cancels the pending tick and timeout.
    fun dispose() {
        closed = true
        searchGeneration++
        handler.removeCallbacksAndMessages(null)
    }

    // Ensures the loop stops when the panel leaves the window, even without the cancel button.
    override fun onDetachedFromWindow() {
        dispose()
        super.onDetachedFromWindow()
    }
}
