/*
 * Checks the rules applied to race data from the cloud and to imported files. Catalogue courses
 * whose hash is not accepted are dropped; a downloaded course must match both its hash and its
 * note count; zip imports refuse path escapes and duplicate entries while reading the roadbook;
 * and each basemap feature gets its kind. The catalogue is injected by writing JSON into the
 * race_catalogue preferences and calling RemoteRaceStore.restore.
 */
package com.jalsano.app

import android.net.Uri
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import java.util.zip.ZipEntry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Race catalogue, navigation packages and basemaps, each against its checks. */
@RunWith(RobolectricTestRunner::class)
class PackageRulesTest {
    @Before fun setUp() = resetCloud()

    private fun catalogue(json: String) {
        app.getSharedPreferences("race_catalogue", 0).edit().putString("catalogue", json).commit()
        RemoteRaceStore.restore(app)
    }
    /**
     * Every test course has revision r9, which is why the package file below is named
     * special-r9.zip.
     */
    private fun course(sha: String, notes: Int = 0) = """{"sha256":"$sha","revision":"r9","expectedNotes":$notes}"""
    /**
     * Passes only if the block throws with exactly this message; a block that returns normally
     * gives a null message and fails.
     */
    private fun fails(message: String, block: () -> Any?) =
        assertEquals(message, runCatching(block).exceptionOrNull()?.message)

    @Test fun remoteDefinitionDropsBadHashesAndSanFranciscoKeepsBuiltIns() {
        val good = "a".repeat(64)
        catalogue("""{"r1":{"courses":{"ok":${course(good)},"bad":${course("xyz")}}},"r2":{"courses":{"bad":${course("A".repeat(64))}}},
            "san-francisco-250-2026":{"courses":{"extra":${course(good)},"special":${course(good)}}},
            "clasificatorio-lujan-2026":{"courses":{"x":${course(good)}}}}""")
        // xyz and 64 uppercase A are rejected while 64 lowercase a pass; r1 keeps only ok, and r2
        // disappears because it has no valid course.
        assertEquals(listOf("ok"), RemoteRaceStore.definition("r1")!!.courses.map { it.id })
        assertNull(RemoteRaceStore.definition("r2"))
        val sf = BundledRaces.find("san-francisco-250-2026")!!.courses
        // San Francisco puts the cloud courses first, in catalogue order, and keeps its built-in
        // transit and outbound courses. Special takes the cloud hash, transit stays local, and
        // Luján has only the cloud course x.
        assertEquals(listOf("extra", "special", "transit", "outbound"), sf.map { it.id })
        assertEquals(listOf(good, false), sf[1].let { listOf(it.sha256, sf[2].remote) })
        assertEquals(listOf("x"), BundledRaces.find("clasificatorio-lujan-2026")!!.courses.map { it.id })
    }

    @Test fun downloadedCourseNeedsItsHashAndNoteCount() {
        val zip = app.assets.open("races/prueba/special.zip").readBytes()
        val sha = "e4835a79c29e0cab97aa625ff1258fcdb232b3954322cd23fcccff56338f5e5e"
        catalogue("""{"prueba":{"courses":{"special":${course("0".repeat(64), 10)}}}}""")
        // With no package on disk, the error asks for the download.
        fails("Descargá este evento desde Elegir carrera antes de navegar sin señal") { NavigationStore.bundled(app, "prueba", "special") }
        File(app.filesDir, "remote-packages/prueba").mkdirs()
        File(app.filesDir, "remote-packages/prueba/special-r9.zip").writeBytes(zip)
        // The file exists, but its content does not match the catalogue hash.
        fails("El recorrido integrado no pasó la verificación") { NavigationStore.bundled(app, "prueba", "special") }
        catalogue("""{"prueba":{"courses":{"special":${course(sha, 9)}}}}""")
        // The right hash with 9 declared notes against the 10 in the package fails as incomplete.
        fails("Roadbook incompleto") { NavigationStore.bundled(app, "prueba", "special") }
        catalogue("""{"prueba":{"courses":{"special":${course(sha, 10)}}}}""")
        assertEquals(10, NavigationStore.bundled(app, "prueba", "special").notes.size)
    }

    @Test fun importRefusesEscapesAndDuplicatesAndReadsKmlAndRoadbook() {
        val png = ZipFile(File(app.cacheDir, "p.zip").apply { writeBytes(app.assets.open("races/prueba/special.zip").readBytes()) })
            .let { z -> z.getInputStream(z.getEntry("img/turn.png")).readBytes() }
        val gpx = """<gpx><trk><trkseg><trkpt lat="0" lon="0"/><trkpt lat="0.01" lon="0"/></trkseg></trk></gpx>"""
        fun zip(vararg entries: Pair<String, Any>) = File(app.cacheDir, "t.zip").apply {
            ZipOutputStream(outputStream()).use { out -> entries.forEach { (name, data) ->
                out.putNextEntry(ZipEntry(name)); out.write(if (data is String) data.toByteArray() else data as ByteArray) } }
        }
        fun import(file: File, isZip: Boolean = true) = NavigationStore.import(app, Uri.fromFile(file), isZip)
        // The vignette at latitude 0.005 on a track from 0 to 0.01 becomes note 1 with a 300 m
        // trigger. It lies at km 0.556, because 0.005 degrees times about 111.2 km per degree is
        // 0.556.
        val pack = import(zip("track.gpx" to gpx, "a.png" to png, "roadbook.json" to """{"vignettes":[{"image":"a.png","lat":0.005,"lng":0}]}"""))
        assertEquals(listOf("1" to 300.0), pack.notes.map { it.id to it.triggerMeters })
        assertEquals(0.556, pack.notes[0].km, 1e-3)
        // ../x leaves the package folder, and ./track.gpx resolves to the same name as track.gpx.
        fails("Ruta de archivo inválida") { import(zip("track.gpx" to gpx, "../x" to "x")) }
        fails("Archivo duplicado en el paquete") { import(zip("track.gpx" to gpx, "./track.gpx" to gpx)) }
        // Failed imports leave the earlier package loaded, with its single note.
        assertEquals(1, NavigationStore.load(app)!!.notes.size)
        val kml = File(app.cacheDir, "t.kml").apply { writeText("<kml><LineString><coordinates>-59.1,-34.5,0 -59.2,-34.6</coordinates></LineString></kml>") }
        // KML coordinates are lon,lat with an optional altitude.
        assertEquals(RoutePoint(-34.5, -59.1, 1), import(kml, false).geometry.points[0])
    }

    @Test fun basemapFeaturesGetTheirKinds() {
        val map = OfflineMapStore.load(app, "prueba")
        assertEquals(MapBounds(-34.58, -59.16, -34.535, -59.095), map.bounds)
        assertEquals(listOf("primary", "secondary", "track", "water:river", "area:farmland", "place:town"), map.features.map { it.kind })
        fails("Mapa no disponible para esta carrera") { OfflineMapStore.load(app, "r1") }
    }
}
