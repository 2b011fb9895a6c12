/*
 * Keeps JSON payloads keyed by path in SQLite, raising a per-path revision on each save so changed
 * rows can be found. Rows come out through pending and go back to acknowledge, which raises
 * synced_revision so they drop out of pending until saved again.
 */
package com.jalsano.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

// Local store with per-record revision numbers. synced_revision holds the
// highest revision that has been acknowledged for each record.
class SpeedJournal(context: Context) : SQLiteOpenHelper(
    context,
    "baja_speed_journal.db",
    null,
    2,
) {
    /**
     * Carries the revision as read, so acknowledge records that revision even if a newer save
     * lands in between.
     */
    data class Row(
        val path: String,
        val revision: Long,
        val payload: JSONObject,
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE records (" +
                "path TEXT PRIMARY KEY, " +
                "payload TEXT NOT NULL, " +
                "revision INTEGER NOT NULL, " +
                "synced_revision INTEGER NOT NULL DEFAULT 0, " +
                "archived INTEGER NOT NULL DEFAULT 0" +
                ")"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // Rows from version 1 get 0 here, so they count as not archived.
            db.execSQL("ALTER TABLE records ADD COLUMN archived INTEGER NOT NULL DEFAULT 0")
        }
    }

    fun archiveProfile() {
        // Hides every existing row from pending; paths first saved later start unarchived.
        writableDatabase.execSQL("UPDATE records SET archived=1")
    }

    fun save(values: Map<String, JSONObject>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            values.forEach { (path, value) ->
                val current = db.rawQuery(
                    "SELECT revision,synced_revision,archived FROM records WHERE path=?",
                    arrayOf(path),
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        // CONFLICT_REPLACE deletes and reinserts the row, so synced_revision and
                        // archived are copied forward or they would reset to defaults. Example:
                        // revision 3, synced 3 is saved as revision 4, synced 3, making it
                        // pending.
                        Triple(cursor.getLong(0) + 1, cursor.getLong(1), cursor.getInt(2))
                    } else {
                        // A new path gets revision 1 against synced 0, so it is pending at once.
                        Triple(1L, 0L, 0)
                    }
                }
                // insertWithOnConflict returns -1 on failure; check then throws before
                // setTransactionSuccessful, rolling back the whole batch.
                check(
                    db.insertWithOnConflict(
                        "records",
                        null,
                        ContentValues().apply {
                            put("path", path)
                            put("payload", value.toString())
                            put("revision", current.first)
                            put("synced_revision", current.second)
                            put("archived", current.third)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE,
                    ) >= 0
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun all(): List<Row> = readableDatabase.rawQuery(
        "SELECT path,revision,payload FROM records ORDER BY rowid",
        null,
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    Row(
                        cursor.getString(0),
                        cursor.getLong(1),
                        JSONObject(cursor.getString(2)),
                    )
                )
            }
        }
    }

    /**
     * A vehicleId limits results to paths under vehicles/<id>/. At most 80 rows come back, oldest
     * rowid first.
     */
    fun pending(vehicleId: String? = null): List<Row> = readableDatabase.rawQuery(
        "SELECT path,revision,payload FROM records WHERE revision>synced_revision AND archived=0" +
            (if (vehicleId == null) "" else " AND path LIKE ?") +
            " ORDER BY rowid LIMIT 80",
        vehicleId?.let { arrayOf("vehicles/$it/%") },
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    Row(
                        cursor.getString(0),
                        cursor.getLong(1),
                        JSONObject(cursor.getString(2)),
                    )
                )
            }
        }
    }

    fun acknowledge(rows: List<Row>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            rows.forEach {
                // MAX keeps synced_revision from moving backwards when an older Row is
                // acknowledged after a newer one.
                db.execSQL(
                    "UPDATE records SET synced_revision=MAX(synced_revision,?) WHERE path=?",
                    arrayOf(it.revision, it.path),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
