/*
 * Builds and validates offline navigation packages: a GPX or KML track plus an optional
 * roadbook.json of image vignettes, taken from bundled assets, downloaded zips or user-picked
 * files. Every write goes through install, which fills a fresh staging directory, validates it
 * with readPackage and only then renames it over the active directory, keeping a backup until that
 * swap succeeds. extract and limitedBytes cap entry counts and byte sizes before anything is
 * parsed, and readPackage enforces limits on the track, coordinates, images and vignettes. bundled
 * and import are synchronized on the object, so two installs never run at once.
 */
package com.jalsano.app

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Xml
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.StringReader
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/** Paquetes se preparan en staging y se promueven atómicamente solo si pasan toda la validación. */
object NavigationStore {
    /**
     * Per-file cap of 20 MiB for extracted entries and raw reads; readPackage allows the track
     * only half of this.
     */
    private const val MAX_FILE = 20L * 1024 * 1024
    /**
     * Cumulative cap on decompressed bytes across all entries of one zip.
     */
    private const val MAX_TOTAL = 80L * 1024 * 1024

    /**
     * Any validation failure yields null, so a damaged import is treated the same as having no
     * import.
     */
    fun load(context: Context): NavigationPackage? = File(context.filesDir, "navigation")
        .takeIf(File::isDirectory)
        ?.let { try { readPackage(it) } catch (e: Exception) { null } }

    @Synchronized
    fun bundled(context: Context, raceId: String, courseId: String, revision: String? = null): NavigationPackage {
        val race = BundledRaces.find(raceId) ?: error("Carrera no disponible")
        var course = BundledRaces.course(race, courseId) ?: error("Recorrido no disponible")
        // The catalog entry for a revision is looked up only when one is requested, and it is used
        // only if the bundled course has a different revision.
        val remoteCourse = revision?.let {
            RemoteRaceStore.catalog.optJSONObject(raceId)?.optJSONObject("courses")?.optJSONObject(courseId)
                ?.optJSONObject("versions")?.optJSONObject(it)
        }
        // Resolution order for a differing revision: the remote catalog version, then a builtin
        // course with that exact revision, then an archived course. A catalog entry counts as
        // remote unless it says "bundled": true.
        if (revision != null && course.revision != revision) {
            course = remoteCourse?.let {
                BundledCourse(courseId, it.optString("label", courseId), it.optString("asset"),
                    it.getString("sha256"), revision, it.getInt("expectedNotes"), !it.optBoolean("bundled", false))
            } ?: BundledRaces.builtin.firstOrNull { it.id == raceId }?.courses
                ?.firstOrNull { it.id == courseId && it.revision == revision }
                ?: BundledRaces.archivedCourse(raceId, courseId, revision)
                ?: error("La versión del registro no está disponible")
        }
        // For a non-remote course, an archived entry with the same sha256 replaces the resolved
        // one.
        if (!course.remote) {
            BundledRaces.archivedCourse(raceId, courseId, course.revision)
                ?.takeIf { it.sha256 == course.sha256 }?.let { course = it }
        }
        // Each race, course and revision gets its own directory, so different revisions coexist on
        // disk.
        val target = File(context.filesDir, "bundled-navigation/${race.id}/${course.id}-${course.revision}")
        if (target.isDirectory) {
            // Una copia instalada dañada o incompleta se vuelve a instalar.
            try {
                // The installed copy is reused only if its recorded hash matches and the note
                // count is right. A missing marker, a parse error or a wrong count all fall
                // through to a reinstall.
                if (JSONObject(File(target, "bundled.json").readText()).optString("sha256") == course.sha256) {
                    return readPackage(target).also {
                        require(it.notes.size == course.expectedNotes) { "Roadbook incompleto" }
                    }
                }
            } catch (e: Exception) {
            }
        }
        return install(context, target) { staged ->
            val raw = if (course.remote) {
                val installed = File(context.filesDir, "remote-packages/${race.id}/${course.id}-${course.revision}.zip")
                // Remote courses must already have been downloaded; nothing is fetched here.
                require(installed.isFile) { "Descargá este evento desde Elegir carrera antes de navegar sin señal" }
                installed.inputStream().use { input -> input.limitedBytes(MAX_FILE) }
            } else context.assets.open(course.asset).use { input -> input.limitedBytes(MAX_FILE) }
            // The digest is lowercase hex and the comparison is case-sensitive, so catalog hashes
            // must be lowercase.
            require(MessageDigest.getInstance("SHA-256").digest(raw)
                .joinToString("") { "%02x".format(it.toInt() and 255) } == course.sha256) {
                "El recorrido integrado no pasó la verificación"
            }
            extract(raw.inputStream(), staged)
            // The note count is checked before the marker is written, so a bundled.json exists
            // only in packages that passed.
            require(readPackage(staged).notes.size == course.expectedNotes) { "Roadbook incompleto" }
            // The marker is written into staging and promoted with it; the reuse check above reads
            // it back.
            File(staged, "bundled.json").writeText(JSONObject().apply {
                put("raceId", race.id); put("courseId", course.id); put("sha256", course.sha256)
            }.toString())
        }
    }

    /**
     * Uses the same lowercase-hex SHA-256 comparison as bundled.
     */
    fun checkHash(bytes: ByteArray, expected: String): Boolean =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) } == expected

    @Synchronized
    fun import(context: Context, uri: Uri, zip: Boolean): NavigationPackage =
        install(context, File(context.filesDir, "navigation")) { staged ->
            context.contentResolver.openInputStream(uri)?.use { input ->
                if (zip) extract(input, staged)
                else {
                    // Single files are capped at 10 MiB, half of MAX_FILE, which also fits the
                    // track limit in readPackage.
                    val raw = input.limitedBytes(10L * 1024 * 1024)
                    // A kml root tag with an optional prefix, such as "<kml>" or "<kml:kml ",
                    // anywhere in the text selects KML. Anything else is stored as GPX and left
                    // for parseTrack to accept or reject.
                    val extension = if (raw.toString(Charsets.UTF_8).contains(Regex("""<(?:[A-Za-z0-9_]+:)?kml[\s>]""", RegexOption.IGNORE_CASE))) "kml" else "gpx"
                    File(staged, "track.$extension").writeBytes(raw)
                }
            } ?: error("No se pudo abrir el archivo")
        }

    private fun install(context: Context, active: File, write: (File) -> Unit): NavigationPackage {
        // A random name keeps leftovers from an earlier failed install from mixing into this one.
        val staged = File(context.filesDir, "nav-import-${UUID.randomUUID()}").apply { mkdirs() }
        // Validation runs on the staged copy, so a failure throws before the active directory is
        // touched.
        try { write(staged); readPackage(staged)
            active.parentFile?.mkdirs(); val backup = File(active.parentFile, "${active.name}-backup").apply { deleteRecursively() }
            // If the old package can't be moved aside, the install aborts and the active directory
            // stays intact.
            check(!active.exists() || active.renameTo(backup)) { "No se pudo conservar el track anterior" }
            // If promotion fails, the backup is renamed back so the previous package survives.
            if (!staged.renameTo(active)) { backup.renameTo(active); error("No se pudo guardar el nuevo track") }
            // The package is re-read from its final location because NavigationPackage keeps the
            // directory it was read from.
            backup.deleteRecursively(); return readPackage(active)
        } finally { staged.deleteRecursively() }
    }

    private fun extract(input: InputStream, dir: File) {
        var total = 0L; var count = 0
        // Entry count is capped at 2500 to bound the number of files created.
        ZipInputStream(input).use { zip -> while (true) { val entry = zip.nextEntry ?: break
            if (++count > 2500) throw IllegalArgumentException("Demasiados archivos en el paquete")
            val target = File(dir, entry.name)
            // Rejects absolute names, backslashes and names resolving outside dir, such as "../x".
            // Appending the separator also rejects an entry that resolves to dir itself.
            require(!entry.name.startsWith("/") && !entry.name.contains("\\") && target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) { "Ruta de archivo inválida" }
            // A repeated entry name fails rather than overwriting the earlier file.
            if (entry.isDirectory) target.mkdirs() else { target.parentFile?.mkdirs(); require(!target.exists()) { "Archivo duplicado en el paquete" }
                var fileTotal = 0L; target.outputStream().use { output -> val buffer = ByteArray(16384)
                    // Limits are checked against the bytes actually decompressed, not against
                    // sizes declared in the zip.
                    while (true) { val read = zip.read(buffer); if (read < 0) break; fileTotal += read; total += read
                        if (fileTotal > MAX_FILE || total > MAX_TOTAL) throw IllegalArgumentException("El paquete supera el tamaño permitido"); output.write(buffer, 0, read) } } }
        } }
    }

    private fun InputStream.limitedBytes(max: Long): ByteArray {
        val buffer = ByteArrayOutputStream(); val data = ByteArray(16384)
        // The check runs before each write, so exactly max bytes passes and max+1 throws.
        while (true) { val read = read(data); if (read < 0) break; require(buffer.size().toLong() + read <= max) { "Archivo demasiado grande" }; buffer.write(data, 0, read) }
        return buffer.toByteArray()
    }

    private fun readPackage(dir: File): NavigationPackage {
        val track = File(dir, "track.gpx").takeIf(File::isFile) ?: File(dir, "track.kml").takeIf(File::isFile)
            ?: error("El paquete debe contener track.gpx o track.kml")
        // The track may be at most 10 MiB.
        require(track.length() <= MAX_FILE / 2) { "Track demasiado grande" }
        val route = RouteGeometry(parseTrack(track.readText())); require(route.lengthKm > 0) { "El track no tiene longitud" }
        val notes = mutableListOf<RoadbookNote>(); var name = "Track precargado"
        val roadbook = File(dir, "roadbook.json")
        if (roadbook.exists()) {
            require(roadbook.length() <= 2 * 1024 * 1024) { "Roadbook demasiado grande" }
            val root = JSONObject(roadbook.readText()); name = root.optString("name", name).take(120)
            val vignettes = root.getJSONArray("vignettes"); require(vignettes.length() <= 1000) { "Demasiadas viñetas" }
            for (i in 0 until vignettes.length()) { val v = vignettes.getJSONObject(i); val image = v.getString("image")
                // The vignette image must resolve inside the package directory and be a regular
                // file.
                val f = File(dir, image); require(f.canonicalPath.startsWith(dir.canonicalPath + File.separator) && f.isFile) { "Falta la imagen de la viñeta ${i + 1}" }
                // Only the header is decoded. width×height is computed as a Long and capped at 20
                // million pixels, e.g. 5000×4000 passes.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(f.path, bounds); require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 20_000_000) { "Imagen inválida o demasiado grande" }
                // An explicit km wins; otherwise lat/lng are projected onto the route with
                // nearest.
                val km = if (v.has("km")) v.getDouble("km") else route.nearest(v.getDouble("lat"), v.getDouble("lng")).km
                // 0.02 km gives 20 m of tolerance past the track end.
                require(km.isFinite() && km in 0.0..(route.lengthKm + 0.02)) { "Kilómetro de viñeta fuera del track" }; val trigger = v.optDouble("triggerMeters", 300.0)
                require(trigger.isFinite() && trigger in 20.0..1000.0) { "Distancia de aviso inválida" }
                notes.add(RoadbookNote(v.optString("id", "${i + 1}").take(30), km, image, v.optString("title", "").take(150), trigger)) }
        }
        // Notes are ordered by km whatever their order in the file.
        return NavigationPackage(name, route, notes.sortedBy(RoadbookNote::km), dir)
    }

    private fun parseTrack(text: String): List<RoutePoint> {
        // DOCTYPE and ENTITY declarations are refused before parsing begins.
        require(!Regex("<!DOCTYPE|<!ENTITY", RegexOption.IGNORE_CASE).containsMatchIn(text)) { "XML no permitido" }
        val parser = Xml.newPullParser(); parser.setInput(StringReader(text))
        val raw = mutableListOf<RoutePoint>(); var segment = 0
        fun add(lat: Double, lon: Double) { require(lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0) { "Coordenada inválida" }
            require(raw.size < 120_000) { "El track supera 120000 puntos" }; raw.add(RoutePoint(lat, lon, segment)) }
        while (parser.eventType != XmlPullParser.END_DOCUMENT) { if (parser.eventType == XmlPullParser.START_TAG) {
            // The namespace prefix is stripped and the name lowercased. Each trkseg, rte or
            // coordinates tag starts a new segment number; points before any of them get segment
            // 0.
            when (parser.name.substringAfter(':').lowercase()) { "trkpt", "rtept" -> add(parser.getAttributeValue(null, "lat").toDouble(), parser.getAttributeValue(null, "lon").toDouble())
                "trkseg", "rte" -> segment++
                "coordinates" -> { segment++; parser.nextText().trim().split(Regex("\\s+"))
                    .filter(String::isNotBlank).forEach { pair -> val c = pair.split(",")
                        // KML lists lon,lat[,alt], so "-58.4,-34.6,0" yields lat -34.6 and lon
                        // -58.4.
                        if (c.size < 2) throw IllegalArgumentException("Coordenada KML inválida"); add(c[1].toDouble(), c[0].toDouble()) } } } } ; parser.next() }
        // At least two points are needed for the route to have any length.
        require(raw.size >= 2) { "El archivo no contiene un track GPX/KML válido" }; return raw
    }
}
