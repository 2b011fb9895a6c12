/*
 * Shows live navigation for one race course or for an imported track. A loaded NavigationPackage
 * is kept in pack, and each GPS fix passes through onFix to refresh. refresh finds the nearest
 * route km, updates the km, off-route and upcoming-note views, and redraws the map. MapView draws
 * satellite or vector tiles, the route and the pilot, either around the fix and turned to the
 * heading, or over the whole route. Location updates and the one-second upload status ticker run
 * only between onResume and onPause.
 */
package com.jalsano.app

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jalsano.app.AppDesign.GREEN
import com.jalsano.app.AppDesign.INK
import com.jalsano.app.AppDesign.MUTED
import com.jalsano.app.AppDesign.RED
import java.io.File
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt

class NavigatorActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private var raceId: String? = null
    private var pack: NavigationPackage? = null
    private var routeBounds: MapBounds? = null
    /**
     * Null until the first fix, so refresh skips all route work until GPS answers.
     */
    private var lastFix: Location? = null
    /**
     * Passed to nearest with each fix. It is reset to null when a package is shown or when the fix
     * is over 120 m off the route.
     */
    private var previousKm: Double? = null
    private val heading = NavigationHeading()
    /**
     * Map rotation from heading.update, where 0 keeps north up.
     */
    private var bearing = 0f
    /**
     * Metres shown across the map in follow mode, which + and − halve or double within 250 to 200
     * 000.
     */
    private var across = 1500.0
    private var overview = false
    private var satelliteOn = false
    private var shownNote: RoadbookNote? = null
    private var panel: OvertakePanel? = null
    /**
     * Course buttons by id, used to dim every button but the chosen one.
     */
    private val courseButtons = mutableMapOf<String, Button>()
    private lateinit var message: TextView
    private lateinit var kmText: TextView
    private lateinit var offText: TextView
    private lateinit var noteRow: LinearLayout
    private lateinit var noteText: TextView
    private lateinit var noteImage: ImageView
    private lateinit var status: TextView
    private lateinit var mapView: MapView
    // Loaded once on first draw; a failure is kept as null.
    private val offlineMap by lazy { raceId?.let { id -> try { OfflineMapStore.load(this, id) } catch (e: Exception) { null } } }
    /**
     * Evaluated on the first satellite draw. raceId is set in onCreate before any draw, and a
     * failed load stays null for the activity's life.
     */
    private val satellite by lazy { raceId?.let { id -> try { OfflineSatelliteStore.load(this, id) } catch (e: Exception) { null } } }
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onFix(location)
        // Overridden so devices below API 30, where these are abstract, never miss them.
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }
    /**
     * Refreshes the upload status each second by reposting itself. onPause removes it and onResume
     * starts it again.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val recording = RaceRecording.get(this@NavigatorActivity)
            val pending = recording.pendingPoints
            status.text = "Puntos pendientes: $pending" + when {
                recording.lastUploadFailed -> " · Último envío falló"
                pending == 0 -> " · Sincronizado"
                else -> ""
            }
            // A failed last upload shows red, even when nothing is pending.
            status.setTextColor(if (recording.lastUploadFailed) RED else if (pending == 0) GREEN else MUTED)
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Without a raceId the screen shows the imported track instead of a race.
        raceId = intent.getStringExtra("raceId")
        val race = raceId?.let(BundledRaces::find)
        // Step 4 header, whose back control only finishes this activity.
        val (_, body) = AppDesign.shell(this, 4) { finish() }
        AppDesign.title(this, body, race?.name ?: "NAVEGADOR", race?.location ?: if (raceId == null) "Track importado" else null)
        message = AppDesign.text(this, "", 15f, RED, true).apply { visibility = View.GONE }
        body.addView(message)
        // One button per course, each also stored in courseButtons.
        race?.let { r -> body.addView(row(r.courses.map { course -> AppDesign.button(this, course.label) { choose(r, course.id) }.also { courseButtons[course.id] = it } })) }
        kmText = AppDesign.text(this, "KM —", 30f, INK, true).apply { gravity = Gravity.CENTER }
        offText = AppDesign.text(this, "Esperando GPS…", 15f, MUTED).apply { gravity = Gravity.CENTER }
        body.addView(kmText)
        body.addView(offText)
        noteImage = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        noteText = AppDesign.text(this, "", 20f, INK, true).apply { setPadding(dp(12), 0, 0, 0) }
        noteRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
            addView(noteImage, LinearLayout.LayoutParams(dp(140), dp(140)))
            addView(noteText, LinearLayout.LayoutParams(0, -2, 1f))
        }
        body.addView(noteRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        mapView = MapView(this)
        body.addView(mapView, LinearLayout.LayoutParams(-1, dp(420)).apply { topMargin = dp(8) })
        // lateinit lets each click lambda change its own button's alpha although the variable is
        // assigned after the lambda is built.
        lateinit var overviewButton: Button
        lateinit var satelliteButton: Button
        // Alpha 1 marks a toggle as on and 0.55 as off.
        overviewButton = AppDesign.button(this, "VISTA GENERAL") { overview = !overview; overviewButton.alpha = if (overview) 1f else .55f; mapView.invalidate() }
        satelliteButton = AppDesign.button(this, "SATÉLITE") { satelliteOn = !satelliteOn; satelliteButton.alpha = if (satelliteOn) 1f else .55f; mapView.invalidate() }
        overviewButton.alpha = .55f
        satelliteButton.alpha = .55f
        // From 1500 m, + gives 750, then 375, then 250, and never goes lower. − doubles up to 200
        // 000.
        body.addView(row(listOf(
            AppDesign.button(this, "+") { across = (across / 2).coerceAtLeast(250.0); mapView.invalidate() },
            AppDesign.button(this, "−") { across = (across * 2).coerceAtMost(200_000.0); mapView.invalidate() },
            overviewButton,
            satelliteButton,
        )))
        status = AppDesign.text(this, "", 13f, MUTED).apply { gravity = Gravity.CENTER; setPadding(0, dp(6), 0, dp(6)) }
        body.addView(status)
        body.addView(row(listOf(
            AppDesign.button(this, "SOBREPASO") { overtake() },
            AppDesign.button(this, "FINALIZAR") { if (raceId != null) RaceRecording.get(this).finish(); finish() },
        )))
        // Runs last because show and choose write to the views created above.
        when {
            raceId == null -> NavigationStore.load(this)?.let(::show) ?: showError("No hay un track importado.")
            race == null -> showError("Carrera no disponible")
            else -> race.courses.firstOrNull()?.let { choose(race, it.id) } ?: showError("La carrera no tiene recorridos")
        }
    }

    private fun row(buttons: List<Button>) = LinearLayout(this).apply {
        // Weight 1 gives the buttons equal widths, and the smaller text lets four fit across.
        buttons.forEach { addView(it.apply { textSize = 12f }, LinearLayout.LayoutParams(0, dp(48), 1f).apply { setMargins(dp(3), dp(4), dp(3), dp(4)) }) }
    }

    private fun showError(text: String?) {
        message.text = text.orEmpty()
        // Null or empty text hides the message row.
        message.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Installs or reuses the course package and records on it. Any failure (course not downloaded,
     * hash check) is shown and the current route stays.
     */
    private fun choose(race: BundledRace, courseId: String) {
        try {
            val loaded = NavigationStore.bundled(this, race.id, courseId)
            RaceRecording.get(this).select(race, courseId, loaded)
            show(loaded)
            // Reached only when loading and selecting succeed, so a failed course keeps the
            // previous highlight.
            courseButtons.forEach { (id, button) -> button.alpha = if (id == courseId) 1f else .55f }
        } catch (e: Exception) {
            showError(e.message ?: "No se pudo abrir el recorrido")
        }
    }

    private fun show(loaded: NavigationPackage) {
        pack = loaded
        // Clears per-route state so the km hint and heading of the old route are not reused.
        previousKm = null
        heading.reset()
        bearing = 0f
        shownNote = null
        val points = loaded.geometry.points
        // Needs at least one route point, since minOf throws on an empty list.
        routeBounds = MapBounds(points.minOf { it.lat }, points.minOf { it.lng }, points.maxOf { it.lat }, points.maxOf { it.lng })
        showError(null)
        // Before any fix the km is a dash, as in "KM — / 182.40".
        kmText.text = "KM — / %.2f".format(loaded.geometry.lengthKm)
        noteRow.visibility = View.GONE
        refresh()
    }

    private fun onFix(fix: Location) {
        lastFix = fix
        // The bearing is updated on every fix, even with no package loaded.
        bearing = heading.update(fix)
        refresh()
    }

    private fun refresh() {
        val nav = pack
        val fix = lastFix
        if (nav != null && fix != null) {
            // Returns the route km and the distance off the route for this fix, given the last
            // on-route km.
            val nearest = nav.geometry.nearest(fix.latitude, fix.longitude, previousKm)
            val km = nearest.km
            // Only a fix within 120 m of the route narrows the next search, as in RaceRecording.
            previousKm = km.takeIf { nearest.distanceMeters <= 120 }
            kmText.text = "KM %.2f / %.2f".format(km, nav.geometry.lengthKm)
            // A non-finite distance shows as a dash.
            offText.text = "Fuera de ruta: " + if (nearest.distanceMeters.isFinite()) "${nearest.distanceMeters.roundToInt()} m" else "—"
            val note = approachingNote(nav.notes, km, nearest.distanceMeters)
            noteRow.visibility = if (note == null) View.GONE else View.VISIBLE
            if (note != null) {
                // A note at km 12.40 with the pilot at km 12.15 shows "en 250 m". A blank title
                // becomes "Viñeta" plus the id.
                noteText.text = "${note.title.ifBlank { "Viñeta ${note.id}" }}\nen ${((note.km - km) * 1000).roundToInt()} m"
                // Decoded only when the note changes, not on every fix.
                if (note != shownNote) noteImage.setImageBitmap(BitmapFactory.decodeFile(File(nav.directory, note.image).path))
            }
            // Set to null when no note is near, so a note that returns has its image decoded
            // again.
            shownNote = note
        }
        // Redraws even without a fix, so toggles and route changes still appear.
        mapView.invalidate()
    }

    private fun overtake() {
        // Only one panel opens at a time, and its close callback clears panel so a new one can
        // open.
        if (panel != null) return
        val parent = findViewById<ViewGroup>(android.R.id.content) ?: return
        lateinit var view: OvertakePanel
        // The fix is read through a lambda, so the panel sees later fixes too.
        view = OvertakePanel(this, { lastFix }, { parent.removeView(view); panel = null })
        panel = view
        // Laid over the activity content and anchored to the bottom.
        parent.addView(view, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }

    override fun onResume() {
        super.onResume()
        // Paired with removeCallbacks in onPause, so only one ticker is ever posted.
        handler.post(ticker)
        // Without precise location no updates are requested, but the map still shows the route.
        if (SafetyAccess.hasPreciseLocation(this)) {
            // A device without GPS throws here; the navigator still shows the route.
            try { locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper()) } catch (e: Exception) { }
        }
    }

    override fun onPause() {
        handler.removeCallbacks(ticker)
        // Stops GPS while the screen is hidden, even if no request was made.
        locationManager.removeUpdates(listener)
        super.onPause()
    }

    private fun dp(value: Int) = AppDesign.dp(this, value)

    /**
     * An inner class, so onDraw reads the activity's current pack, fix, bearing, zoom and toggles
     * directly.
     */
    private inner class MapView(context: Context) : View(context) {
        private val renderer = OfflineMapRenderer()
        private val routePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = RED; strokeWidth = dp(6).toFloat()
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        private val pilotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(Color.rgb(228, 230, 232))
            // Before layout there is no size to project onto.
            if (width == 0 || height == 0) return
            val route = pack?.geometry
            val fix = lastFix
            val box = routeBounds
            val span: Double
            val projection: MapProjection
            if (overview && box != null) {
                // The whole route with a 20% margin, north up, fitting both width and height.
                val lat = (box.south + box.north) / 2
                // About 111 195 metres per degree on a sphere of radius 6 371 km.
                val metresPerDegree = Math.toRadians(1.0) * 6_371_000.0
                // Longitude degrees shrink by cos(lat), and the height in metres is scaled by
                // width/height, so the wider of the two sets the span. A route 0.2° wide at lat 30
                // spans about 19 260 m, and 1.2 times that is 23 112 m.
                span = (max((box.east - box.west) * metresPerDegree * cos(Math.toRadians(lat)), (box.north - box.south) * metresPerDegree * width / height) * 1.2).coerceAtLeast(250.0)
                // Centred on the box's midpoint at half height, with bearing 0, unlike follow
                // mode.
                projection = MapProjection(lat, (box.west + box.east) / 2, span, 0f, height / 2f, 0f, width, height)
            } else {
                // Follows the fix, or the first route point before any fix. With neither, only the
                // background is drawn.
                val centre = fix?.let { RoutePoint(it.latitude, it.longitude) } ?: route?.points?.first() ?: return
                span = across
                // Rotating by the heading puts the travel direction at the top of the screen.
                projection = MapProjection(centre.lat, centre.lng, across, bearing, height * .6f, 0f, width, height)
            }
            val w = width.toFloat()
            val h = height.toFloat()
            // Unprojecting the four screen corners covers the visible area even when the map is
            // rotated. Their extremes form the viewport used to pick tiles.
            val corners = listOf(projection.unproject(0f, 0f), projection.unproject(w, 0f), projection.unproject(w, h), projection.unproject(0f, h))
            val viewport = MapBounds(corners.minOf { it.lat }, corners.minOf { it.lng }, corners.maxOf { it.lat }, corners.maxOf { it.lng })
            val layer = if (satelliteOn) satellite else null
            // A damaged satellite tile falls back to the map.
            val drawn = layer != null && runCatching { layer.draw(canvas, projection, viewport, overview) }.isSuccess
            // The vector map draws when satellite is off, unavailable or failed.
            if (!drawn) offlineMap?.let { renderer.draw(canvas, it, viewport, span, resources.displayMetrics.density, overview, projection) }
            // The route and the pilot are drawn over whichever background was drawn.
            route?.let { canvas.drawPath(projection.path(it.points), routePaint) }
            fix?.let {
                val p = projection.project(RoutePoint(it.latitude, it.longitude))
                // A point the projection cannot place comes back as NaN and is skipped.
                if (!p.x.isNaN() && !p.y.isNaN()) {
                    pilotPaint.color = Color.WHITE
                    // A white 11 dp disc under an 8 dp blue one leaves a 3 dp white ring.
                    canvas.drawCircle(p.x, p.y, dp(11).toFloat(), pilotPaint)
                    pilotPaint.color = Color.rgb(25, 100, 230)
                    canvas.drawCircle(p.x, p.y, dp(8).toFloat(), pilotPaint)
                }
            }
        }
    }
}
