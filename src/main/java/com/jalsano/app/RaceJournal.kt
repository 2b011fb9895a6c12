/*
 * Keeps a local SQLite journal of runs, their numbered points and their passages, along with what
 * has already been synced. Each saveRun bumps a run's revision. synced_revision holds the highest
 * revision acknowledged, so dirtyRuns returns runs saved since then. append writes a point, its
 * passages and the run metadata in one transaction. pending and dirtyRuns feed an upload, and
 * acknowledge then marks those points synced and raises synced_revision. Archived runs drop out of
 * every sync query but can still be read by id.
 */
package com.jalsano.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * Schema version 3; onUpgrade adds the columns that onCreate already includes for fresh installs.
 */
class RaceJournal(context: Context) : SQLiteOpenHelper(context, "baja_race_journal.db", null, 3) {
    data class Point(val run: String, val seq: Long, val payload: JSONObject)
    data class Run(val id: String, val revision: Long, val payload: JSONObject)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE runs (id TEXT PRIMARY KEY, payload TEXT NOT NULL, revision INTEGER NOT NULL, synced_revision INTEGER NOT NULL DEFAULT 0, archived INTEGER NOT NULL DEFAULT 0, vehicle_id TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE TABLE points (run TEXT NOT NULL, seq INTEGER NOT NULL, payload TEXT NOT NULL, synced INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(run,seq))")
        db.execSQL("CREATE TABLE passages (run TEXT NOT NULL, note TEXT NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(run,note))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE runs ADD COLUMN archived INTEGER NOT NULL DEFAULT 0")
        // The checks are cumulative, so a version 1 database runs both migrations in order.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE runs ADD COLUMN vehicle_id TEXT NOT NULL DEFAULT ''")
            // Backfill the new column from each stored run payload.
            db.rawQuery("SELECT id,payload FROM runs", null).use { cursor ->
                while (cursor.moveToNext()) db.execSQL("UPDATE runs SET vehicle_id=? WHERE id=?",
                    arrayOf(JSONObject(cursor.getString(1)).optString("vehicleId", ""), cursor.getString(0)))
            }
        }
    }

    /**
     * Archives every run in the table, which hides them from pending, dirtyRuns and pendingCount;
     * run, snapshot, allPoints and count still return them.
     */
    fun archiveProfile() = writableDatabase.execSQL("UPDATE runs SET archived=1")
    fun run(id: String): JSONObject? = readableDatabase.rawQuery("SELECT payload FROM runs WHERE id=?", arrayOf(id)).use {
        if (it.moveToFirst()) JSONObject(it.getString(0)) else null
    }
    fun knownNotes(id: String): Set<String> = buildSet {
        readableDatabase.rawQuery("SELECT note FROM passages WHERE run=?", arrayOf(id)).use {
            while (it.moveToNext()) add(it.getString(0))
        }
    }

    @Throws(JSONException::class)
    fun saveRun(meta: JSONObject) {
        val id = meta.getString("runId")
        val db = writableDatabase
        // An existing row keeps its synced_revision and archived flag and gets revision+1, e.g.
        // revision 4 synced 3 becomes 5 synced 3. A new run starts at revision 1 synced 0, so it
        // is dirty at once.
        val (revision, synced, archived) = db.rawQuery("SELECT revision,synced_revision,archived FROM runs WHERE id=?",
            arrayOf(id)).use { if (it.moveToFirst()) Triple(it.getLong(0) + 1, it.getLong(1), it.getInt(2)) else Triple(1L, 0L, 0) }
        val row = ContentValues().apply {
            put("id", id); put("payload", meta.toString()); put("revision", revision)
            put("synced_revision", synced); put("archived", archived)
            put("vehicle_id", meta.optString("vehicleId", ""))
        }
        // REPLACE deletes the old row and inserts a new one, so the row typically gets a new rowid
        // and moves later in dirtyRuns' rowid order.
        check(db.insertWithOnConflict("runs", null, row, SQLiteDatabase.CONFLICT_REPLACE) >= 0)
    }

    @Throws(JSONException::class)
    fun append(meta: JSONObject, point: JSONObject, passages: List<JSONObject>) {
        val db = writableDatabase
        // One transaction: a duplicate (run, seq) point or a repeated noteId for the same run
        // throws from insertOrThrow. That rolls back everything, including the revision bump.
        db.beginTransaction()
        try {
            val id = meta.getString("runId")
            val seq = point.getLong("seq")
            val pointRow = ContentValues().apply {
                put("run", id)
                put("seq", seq)
                put("payload", point.toString())
            }
            check(db.insertOrThrow("points", null, pointRow) >= 0)
            for (item in passages) {
                val row = ContentValues().apply {
                    put("run", id)
                    put("note", item.getString("noteId"))
                    put("payload", item.toString())
                }
                db.insertOrThrow("passages", null, row)
            }
            // Runs inside the same transaction on the same database, so run metadata is only
            // updated together with the point.
            saveRun(meta)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the oldest unsynced points first, by insertion order, capped at limit. vehicleId
     * narrows this to runs with that stored vehicle_id.
     */
    fun pending(limit: Int = 80, vehicleId: String? = null) = readableDatabase.rawQuery(
        "SELECT run,seq,payload FROM points WHERE synced=0 AND run IN (SELECT id FROM runs WHERE archived=0"
            + (if (vehicleId == null) "" else " AND vehicle_id=?") + ") ORDER BY rowid LIMIT ?",
        if (vehicleId == null) arrayOf(limit.toString()) else arrayOf(vehicleId, limit.toString())
    ).use {
        buildList { while (it.moveToNext()) add(Point(it.getString(0), it.getLong(1), JSONObject(it.getString(2)))) }
    }

    /**
     * No arguments are bound when vehicleId is null, because the query then has no placeholder.
     */
    fun dirtyRuns(vehicleId: String? = null) = readableDatabase.rawQuery(
        "SELECT id,revision,payload FROM runs WHERE revision>synced_revision AND archived=0"
            + (if (vehicleId == null) "" else " AND vehicle_id=?") + " ORDER BY rowid",
        vehicleId?.let { arrayOf(it) }
    ).use {
        buildList { while (it.moveToNext()) add(Run(it.getString(0), it.getLong(1), JSONObject(it.getString(2)))) }
    }

    @Throws(JSONException::class)
    fun snapshot(id: String): Run? = readableDatabase.rawQuery("SELECT revision,payload FROM runs WHERE id=?", arrayOf(id)).use {
        if (it.moveToFirst()) Run(id, it.getLong(0), JSONObject(it.getString(1))) else null
    }

    @Throws(JSONException::class)
    fun allPoints(id: String): List<JSONObject> = readableDatabase.rawQuery("SELECT payload FROM points WHERE run=? ORDER BY seq", arrayOf(id)).use {
        buildList { while (it.moveToNext()) add(JSONObject(it.getString(0))) }
    }

    /**
     * A null synced counts every point of the run; true or false counts only synced or unsynced
     * points.
     */
    fun count(id: String, synced: Boolean? = null): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM points WHERE run=?" + (synced?.let { " AND synced=${if (it) 1 else 0}" } ?: ""),
        arrayOf(id)
    ).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Counts all unsynced points in non-archived runs, with no limit and no vehicle filter, so it
     * can exceed what one pending call returns.
     */
    fun pendingCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM points WHERE synced=0 AND run IN (SELECT id FROM runs WHERE archived=0)",
        null
    ).use { it.moveToFirst(); it.getInt(0) }

    fun acknowledge(points: List<Point>, runs: List<Run>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (point in points) db.execSQL("UPDATE points SET synced=1 WHERE run=? AND seq=?", arrayOf(point.run, point.seq))
            // MAX stops a stale acknowledgement from lowering synced_revision. A run saved again
            // after its snapshot (revision 5, acknowledged 4) stays dirty.
            for (run in runs) db.execSQL("UPDATE runs SET synced_revision=MAX(synced_revision,?) WHERE id=?", arrayOf(run.revision, run.id))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
