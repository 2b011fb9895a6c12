/*
 * Keeps GPS track points in a local SQLite table keyed by vehicle, session and timestamp, with a
 * synced flag marking points already uploaded. record inserts or replaces a point. pending hands
 * out the oldest unsent points in batches of 80, and acknowledge marks a batch sent so the next
 * pending call moves on. archiveProfile marks everything sent. latestSession and exportGpx read
 * stored sessions back, with exportGpx writing one session as a GPX 1.1 track.
 */
package com.jalsano.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class LocalTrackStore(context: Context) : SQLiteOpenHelper(context, "baja_tracks.db", null, 2) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE track_points (
                vehicle TEXT NOT NULL,
                session TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                payload TEXT NOT NULL,
                synced INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (vehicle, session, timestamp)
            )
            """.trimIndent()
        )
    }

    /**
     * Version 1 tables lack synced; adding it with default 0 leaves their existing rows pending
     * upload.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE track_points ADD COLUMN synced INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * With archiveOnly the point is stored as already synced, so pending never returns it. A
     * repeated vehicle, session and timestamp replaces the whole earlier row, synced flag
     * included.
     */
    fun record(
        vehicle: String,
        session: String,
        timestamp: Long,
        point: JSONObject,
        archiveOnly: Boolean = false
    ) {
        val values = ContentValues().apply {
            put("vehicle", vehicle)
            put("session", session)
            put("timestamp", timestamp)
            put("payload", point.toString())
            put("synced", if (archiveOnly) 1 else 0)
        }
        // insertWithOnConflict returns -1 on failure, which check turns into an
        // IllegalStateException.
        val result = writableDatabase.insertWithOnConflict(
            "track_points", null, values, SQLiteDatabase.CONFLICT_REPLACE
        )
        check(result >= 0) { "No se pudo guardar el punto del track" }
    }

    /**
     * Applies to all vehicles and sessions at once.
     */
    fun archiveProfile() {
        writableDatabase.execSQL("UPDATE track_points SET synced = 1")
    }

    data class PendingPoint(
        val vehicle: String,
        val session: String,
        val timestamp: Long,
        val payload: JSONObject
    )

    /**
     * Returns at most 80 unsent points, oldest first; with 200 pending, the first call yields the
     * 80 earliest and, after acknowledge, the next call the following 80. A payload that is not
     * valid JSON throws JSONException.
     */
    fun pending(vehicle: String): List<PendingPoint> {
        return readableDatabase.rawQuery(
                "SELECT session, timestamp, payload FROM track_points WHERE vehicle = ? AND synced = 0 ORDER BY timestamp LIMIT 80",
                arrayOf(vehicle)
            ).use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                    PendingPoint(vehicle, cursor.getString(0), cursor.getLong(1), JSONObject(cursor.getString(2)))
                }.toList()
            }
    }

    /**
     * One transaction commits all marks together, or none if an update throws.
     */
    fun acknowledge(points: List<PendingPoint>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            points.forEach {
                db.execSQL(
                    "UPDATE track_points SET synced=1 WHERE vehicle=? AND session=? AND timestamp=?",
                    arrayOf(it.vehicle, it.session, it.timestamp)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Session of the newest point for the vehicle by timestamp, or null when the vehicle has no
     * rows.
     */
    fun latestSession(vehicle: String): String? =
        readableDatabase.rawQuery(
            "SELECT session FROM track_points WHERE vehicle = ? ORDER BY timestamp DESC LIMIT 1",
            arrayOf(vehicle)
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    @Throws(IOException::class, JSONException::class)
    fun exportGpx(vehicle: String, session: String, output: OutputStream) {
        // UTC zone makes the literal Z suffix correct; timestamp 0 formats as
        // 1970-01-01T00:00:00.000Z.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // Closing the writer at the end also closes the caller's output stream.
        BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8)).use { writer ->
            writer.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            writer.appendLine("""<gpx version="1.1" creator="BAJA ARGENTINA" xmlns="http://www.topografix.com/GPX/1/1"><trk><trkseg>""")
            readableDatabase.rawQuery(
                "SELECT timestamp, payload FROM track_points WHERE vehicle = ? AND session = ? ORDER BY timestamp",
                arrayOf(vehicle, session)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // lat and lng are required, and getDouble throws JSONException when either is
                    // missing, while a missing altitude is written as 0.0.
                    val point = JSONObject(cursor.getString(1))
                    writer.append("<trkpt lat=\"").append(point.getDouble("lat").toString())
                        .append("\" lon=\"").append(point.getDouble("lng").toString()).append("\">")
                    writer.append("<ele>").append(point.optDouble("altitude", 0.0).toString()).append("</ele>")
                    writer.appendLine("<time>${formatter.format(Date(cursor.getLong(0)))}</time></trkpt>")
                }
            }
            writer.appendLine("</trkseg></trk></gpx>")
        }
    }
}
