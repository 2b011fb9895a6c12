/*
 * Mirrors a catalogue of race events from the Firebase "raceEvents" node and saves each copy in
 * shared preferences, so restore can load the last copy before listen attaches a live listener.
 * definition turns one catalogue entry into a BundledRace, and isVisible reads that entry's active
 * flag. download fetches each remote course package as ordered base64 chunks, checks its hash on a
 * worker thread, writes it under filesDir and continues on the main thread. downloaded checks the
 * same file paths, and logo decodes either an inline data URI or an asset.
 */
package com.jalsano.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.io.ByteArrayOutputStream
import java.io.File

import org.json.JSONObject

object RemoteRaceStore {
    /**
     * Volatile so that a catalogue replaced by the listener is seen by readers on other threads.
     */
    @Volatile
    var catalog = JSONObject()
        private set

    /**
     * Holds the uid a listener was added for, so repeated listen calls for the same user add no
     * second listener.
     */
    private var listeningUid = ""

    /**
     * Falls back to an empty object when the stored text is missing or is not valid JSON.
     */
    fun restore(context: Context) {
        catalog = runCatching {
            JSONObject(
                context.getSharedPreferences("race_catalogue", Context.MODE_PRIVATE)
                    .getString("catalogue", "{}") ?: "{}"
            )
        }.getOrDefault(JSONObject())
    }

    fun listen(context: Context) {
        // Only an anonymous signed-in user starts listening; any other state returns without doing
        // anything.
        val user = BajaFirebase.auth.currentUser?.takeIf { it.isAnonymous } ?: return
        val uid = user.uid ?: return
        if (uid == listeningUid) return
        listeningUid = uid
        BajaFirebase.database.getReference("raceEvents")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // A null value or a top level that is not a map, such as a list, gives an
                    // empty catalogue.
                    catalog = JSONObject.wrap(snapshot.value) as? JSONObject ?: JSONObject()
                    // Saves each update under the same preferences key that restore reads.
                    context.getSharedPreferences("race_catalogue", Context.MODE_PRIVATE)
                        .edit().putString("catalogue", catalog.toString()).apply()
                }

                // A cancelled listener leaves the current catalogue as it is.
                override fun onCancelled(error: DatabaseError) = Unit
            })
    }

    fun definition(id: String): BundledRace? {
        val data = catalog.optJSONObject(id) ?: return null
        val courses = data.optJSONObject("courses") ?: return null
        // Each key under "courses" is a mode, and it becomes the course id.
        val parsed = courses.keys().asSequence().mapNotNull { mode ->
            val course = courses.optJSONObject(mode) ?: return@mapNotNull null
            val sha = course.optString("sha256")
            // Drops any course whose hash is not exactly 64 lowercase hex characters, so an
            // uppercase hash is rejected.
            if (!sha.matches(Regex("[a-f0-9]{64}"))) return@mapNotNull null
            BundledRaces.currentBundledCourse(
                id,
                BundledCourse(
                    id = mode,
                    label = course.optString("label", mode),
                    asset = course.optString("asset", ""),
                    sha256 = sha,
                    revision = course.optString("revision"),
                    expectedNotes = course.optInt("expectedNotes", 0),
                    remote = !course.optBoolean("bundled", false)
                )
            )
        }.toList()
        // An event with no valid course is treated as having no definition.
        if (parsed.isEmpty()) return null
        // This event keeps its built-in courses that the remote catalogue does not replace.
        val merged = if (id == BundledRaces.SAN_FRANCISCO) {
            val defaults = BundledRaces.builtin.first { it.id == id }.courses
            // Remote courses come first, and a built-in course is added only when no remote course
            // has its id; first throws if builtin has no event with this id.
            parsed + defaults.filter { option -> parsed.none { it.id == option.id } }
        } else parsed
        return BundledRace(
            id = id,
            name = data.optString("name", id),
            location = data.optString("location"),
            dates = data.optString("dates"),
            logoAsset = data.optString("logoAsset"),
            courses = merged,
            logoData = data.optString("logoData")
        )
    }

    /**
     * An event missing from the catalogue, or one without an "active" field, counts as visible;
     * only "active": false hides it.
     */
    fun isVisible(id: String): Boolean = catalog.optJSONObject(id)?.optBoolean("active", true) != false

    fun downloaded(context: Context, race: BundledRace): Boolean {
        // Only checks that each file exists, not the hash that download verifies; a race with no
        // remote courses returns true.
        return race.courses.filter { it.remote }.all { course ->
            File(
                context.filesDir,
                "remote-packages/${race.id}/${course.id}-${course.revision}.zip"
            ).isFile
        }
    }

    /**
     * Any failure while decoding or opening the asset returns null.
     */
    fun logo(context: Context, race: BundledRace): Bitmap? = runCatching {
        if (race.logoData.startsWith("data:image/")) {
            val encoded = race.logoData.substringAfter(',')
            // Rejects an encoding of 700,000 characters or more before decoding it.
            require(encoded.length < 700_000)
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            // This first pass reads only the image size, so a large image is refused before a full
            // bitmap is allocated; for example, 5000×4000 is exactly 20,000,000 pixels and is
            // rejected.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight < 20_000_000L)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } else context.assets.open(race.logoAsset).use(BitmapFactory::decodeStream)
    }.getOrNull()

    /**
     * Reports null once every remote course is stored and verified, or a message at the first
     * failure; later courses are then not attempted.
     */
    fun download(context: Context, race: BundledRace, callback: (String?) -> Unit) {
        val remote = race.courses.filter { it.remote }
        fun next(index: Int) {
            if (index >= remote.size) return callback(null)
            val course = remote[index]
            val file = File(context.filesDir, "remote-packages/${race.id}/${course.id}-${course.revision}.zip")
            // A stored file whose hash still matches is skipped without using the network.
            if (file.isFile && NavigationStore.checkHash(file.readBytes(), course.sha256)) return next(index + 1)
            // When offline, the first course still missing stops the chain with a message.
            if (!BajaFirebase.connected) return callback("Conectate para descargar este evento antes de salir.")
            BajaFirebase.database.getReference("racePackages/${race.id}/${course.id}/${course.revision}").get()
                .addOnSuccessListener { snapshot ->
                    Thread {
                        val result = runCatching {
                            require(snapshot.exists()) { "El paquete no está disponible" }
                            val output = ByteArrayOutputStream()
                            // Joins chunks in key order, comparing keys as strings, so key "10"
                            // comes before "2".
                            snapshot.children.sortedBy { it.key }.forEach { child ->
                                val part = child.getValue(String::class.java) ?: error("Paquete inválido")
                                // Each chunk may have at most 210,000 characters, and the decoded
                                // total may be at most 8,388,608 bytes.
                                require(part.length <= 210_000)
                                output.write(Base64.decode(part, Base64.DEFAULT))
                                require(output.size() <= 8 * 1024 * 1024)
                            }
                            val bytes = output.toByteArray()
                            require(NavigationStore.checkHash(bytes, course.sha256)) { "Descarga dañada. Volvé a intentar." }
                            file.parentFile?.mkdirs()
                            // Writing to a .pending file first and then renaming it means the
                            // final path only ever holds a complete, verified package.
                            val pending = File(file.parentFile, file.name + ".pending").apply { writeBytes(bytes) }
                            require(pending.renameTo(file)) { "No se pudo guardar el recorrido" }
                            NavigationStore.bundled(context, race.id, course.id)
                        }
                        // Passes the result back to the main looper, which either moves on to the
                        // next course or reports the error, using a generic text when the error
                        // has no message.
                        Handler(Looper.getMainLooper()).post {
                            result.fold({ next(index + 1) }, { callback(it.message ?: "No se pudo descargar") })
                        }
                    }.start()
                }.addOnFailureListener { callback("No se pudo descargar. Revisá la conexión y avisá a Control.") }
        }
        // With no remote courses, the callback gets null straight away.
        next(0)
    }
}
