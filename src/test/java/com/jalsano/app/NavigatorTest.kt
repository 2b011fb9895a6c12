/*
 * Drives whole screens under Robolectric: the race picker downloading a published race and
 * refusing a damaged package, the navigator following simulated GPS positions and drawing the
 * route, an overtake request to a nearby pilot, and importing GPX and KML files from the main
 * screen. Helpers walk the view tree to find texts and buttons. They also advance the main looper,
 * so posted work and network callbacks run before each assertion.
 */
package com.jalsano.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Race choice, navigator and recording, overtake request and track import. */
@RunWith(RobolectricTestRunner::class)
class NavigatorTest {
    @Before fun setUp() = resetCloud()

    /**
     * Depth-first list of a view and every descendant, with the root first.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun Activity.button(text: String) = views(window.decorView).filterIsInstance<Button>().first { it.text == text }
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * "?" marks that no callback has arrived yet, because null is a real result meaning success.
     * Polls up to 100 times, 20 ms apart (about 2 s), idling each time so a callback posted from
     * the download thread can run; returns "?" if none arrives.
     */
    private fun download(race: BundledRace): String? {
        var result: String? = "?"
        RemoteRaceStore.download(app, race) { result = it }
        repeat(100) { if (result != "?") return result; Thread.sleep(20); idle() }
        return result
    }

    /**
     * Stores everything the navigator needs before it opens: a saved pilot, location permission,
     * safety consent and active session s1; the race is prueba.
     */
    private fun navigator(): Activity {
        savePilot(); grantLocation()
        prefs.edit().putBoolean("safetyConsent", true).putString("activeSessionId", "s1").commit()
        return Robolectric.buildActivity(NavigatorActivity::class.java, Intent(app, NavigatorActivity::class.java).putExtra("raceId", "prueba")).setup().get()
    }

    /**
     * Hands the location to the shadow LocationManager so registered listeners receive it, then
     * idles so they run.
     */
    private fun gps(p: RoutePoint): Location = fix(p.lat, p.lng).also {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(it); idle()
    }

    private val route get() = NavigationStore.bundled(app, "prueba", "special").geometry

    @Test fun raceChoiceShowsPublishedRacesDownloadsAndOpensThem() {
        signIn()
        val zip = app.assets.open("races/prueba/special.zip").use { it.readBytes() }
        // Lowercase hex SHA-256 of the asset zip, published as the course hash so a correct
        // download verifies.
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }
        fun race(active: Boolean) = mapOf("name" to "RALLY NORTE", "location" to "Salta", "dates" to "1 de mayo", "active" to active,
            "courses" to mapOf("special" to mapOf("label" to "ESPECIAL", "sha256" to sha, "revision" to "r1", "expectedNotes" to 10)))
        write("raceEvents", mapOf("norte" to race(true), "oculta" to race(false)))
        val half = zip.size / 2
        // The package is split into two Base64 chunks with key 001 listed first, so a correct
        // download has to join the chunks by key rather than by arrival order.
        write("racePackages/norte/special/r1", mapOf("001" to Base64.encodeToString(zip.copyOfRange(half, zip.size), 0), "000" to Base64.encodeToString(zip.copyOfRange(0, half), 0)))
        val activity = Robolectric.buildActivity(RaceSelectionActivity::class.java).setup().get()
        idle()
        // The inactive race oculta is left out, so the list is the built-ins followed by norte.
        assertEquals(BundledRaces.builtin.map { it.id } + "norte", BundledRaces.all.map { it.id })
        assertTrue("RALLY NORTE" in activity.texts())
        val norte = BundledRaces.find("norte")!!
        // With a hash that cannot match, the download reports damage and nothing counts as
        // downloaded.
        assertEquals("Descarga dañada. Volvé a intentar.", download(norte.copy(courses = norte.courses.map { it.copy(sha256 = "0".repeat(64)) })))
        assertFalse(RemoteRaceStore.downloaded(app, norte))
        val card = views(activity.window.decorView).first { it.contentDescription == "RALLY NORTE. Entrar al navegador" }
        // A double click must start one screen and show no toast; without stored consent that
        // screen is SafetySetupActivity.
        card.performClick(); card.performClick()
        repeat(50) { Thread.sleep(20); idle() }
        assertEquals(SafetySetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(null to 0, shadowOf(activity).nextStartedActivity to ShadowToast.shownToastCount())
        assertEquals(null, download(norte))
        assertTrue(RemoteRaceStore.downloaded(app, norte))
        // Even with the package downloaded, missing consent still leads to SafetySetupActivity.
        card.performClick(); idle()
        assertEquals(SafetySetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Only with the tracker service created, consent stored and location granted does the card
        // open NavigatorActivity with the race id.
        val service = Robolectric.buildService(TrackerService::class.java).create()
        prefs.edit().putBoolean("safetyConsent", true).commit(); grantLocation()
        card.performClick(); idle()
        // Destroying the service cancels its 10 s tick and location updates before the remaining
        // assertions.
        service.destroy()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(NavigatorActivity::class.java.name, next.component!!.className)
        assertEquals("norte", next.getStringExtra("raceId"))
    }

    @Test fun navigatorFollowsAndRecordsTheCourseUntilFinished() {
        val nav = navigator()
        val recording = RaceRecording.get(app)
        assertTrue(recording.active)
        assertEquals("prueba", recording.raceId)
        val geometry = route
        // Each position on the route is followed by 3 s of looper time so the screen can refresh
        // to KM 1.5.
        for (km in listOf(1.0, 1.5)) { recording.observe(gps(geometry.pointAt(km))); idleFor(3) }
        assertTrue(nav.texts().any { it.startsWith("KM 1.5") })
        // A position 0.05 degrees of longitude off the route, then the on-route one at km 0.3; the
        // display must come back down to KM 0.30.
        geometry.pointAt(0.3).let { gps(it.copy(lng = it.lng + 0.05)); idleFor(3); gps(it) }
        assertTrue(nav.texts().any { it.startsWith("KM 0.30") })
        assertEquals(2, recording.pendingPoints)
        val map = views(nav.window.decorView).first { it.javaClass.simpleName == "MapView" }
        // Gives the map a fixed 600 by 800 size so it can be drawn onto a bitmap of the same size.
        map.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        map.layout(0, 0, 600, 800)
        // The canvas records each path's paint colour; both the zoomed-in and the overview mode
        // must draw something in AppDesign.RED.
        for (mode in listOf("+", "VISTA GENERAL")) {
            nav.button(mode).performClick()
            val colours = mutableListOf<Int>()
            map.draw(object : Canvas(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)) {
                override fun drawPath(path: Path, paint: Paint) { colours += paint.color; super.drawPath(path, paint) }
            })
            assertTrue(mode, AppDesign.RED in colours)
        }
        // FINALIZAR ends the recording and closes the navigator.
        nav.button("FINALIZAR").performClick()
        assertFalse(recording.active)
        assertTrue(nav.isFinishing)
    }

    @Test fun overtakeRequestReachesTheNearbyPilot() {
        signIn()
        assertTrue(BajaFirebase.hasPilotAccess())
        val nav = navigator()
        val here = route.pointAt(1.0)
        // Vehicle v77 sits 0.001 degrees of latitude north, about 111 m away, with the fields
        // TrackerService writes to livePositions and a current timestamp.
        write("livePositions/v77", mapOf("number" to "77", "lat" to here.lat + 0.001, "lng" to here.lng, "updatedAt" to System.currentTimeMillis()))
        gps(here)
        nav.button("SOBREPASO").performClick()
        idleFor(2)
        assertTrue(nav.texts().any { it.startsWith("¿Solicitar sobrepaso al piloto Nº 77,") })
        nav.button("ENVIAR SOLICITUD").performClick()
        idle()
        // Exactly one alert exists; it targets v77 and has a matching entry under overtake/v77.
        val alerts = read("alerts") as Map<*, *>
        val id = alerts.keys.single()
        assertEquals("v77", (alerts[id] as Map<*, *>)["target"])
        assertNotNull(read("overtake/v77/$id"))
    }

    @Test fun importedTrackOpensInTheNavigator() {
        savePilot()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Presses the import button, answers the file request with a file in the cache, and
        // returns the screen started afterwards, or null.
        fun import(name: String, text: String): Intent? {
            main.button("IMPORTAR TRACK").performClick()
            val request = shadowOf(main).nextStartedActivity
            val file = File(app.cacheDir, name).apply { writeText(text) }
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            idle()
            return shadowOf(main).nextStartedActivity
        }
        fun firstLat() = NavigationStore.load(app)!!.geometry.points.first().lat
        val started = import("ruta.gpx", """<gpx><trk><trkseg><trkpt lat="-33.1" lon="-65.2"/><trkpt lat="-33.11" lon="-65.21"/></trkseg></trk></gpx>""")!!
        assertEquals(NavigatorActivity::class.java.name, started.component!!.className)
        assertFalse(started.hasExtra("raceId"))
        assertEquals(-33.1, firstLat(), 1e-9)
        // KML lists lon,lat pairs, so the first latitude becomes -33.2.
        assertNotNull(import("ruta.kml", """<kml xmlns="http://www.opengis.net/kml/2.2"><Placemark><LineString><coordinates>-65.2,-33.2 -65.21,-33.21</coordinates></LineString></Placemark></kml>"""))
        assertEquals(-33.2, firstLat(), 1e-9)
        // A file with no track starts nothing, shows the toast and leaves the earlier KML route
        // loaded.
        assertEquals(null, import("nota.xml", "<nota>hola</nota>"))
        assertEquals("El archivo no contiene un track GPX/KML válido", ShadowToast.getTextOfLatestToast())
        assertEquals(-33.2, firstLat(), 1e-9)
    }
}
