/*
 * Registers this anonymous installation in the Firebase Realtime Database and relays live
 * positions to the public maps assigned to it. start signs in through ensureIdentity, then
 * publishes installation metadata, subscribes to this installation's map assignments and starts
 * RemoteRaceStore. The assignment listener keeps a table from map code to race id in maps, and
 * position reads that table to copy each fix to the matching maps. heartbeat republishes the
 * metadata at most once per minute, and clearing networkEnabled turns start, ensureIdentity and
 * publish into no-ops.
 */
package com.jalsano.app

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

object InstallationRegistry {
    internal var networkEnabled = true

    /**
     * Elapsed-realtime milliseconds of the last heartbeat publish, 0 until the first one.
     */
    private var lastContact = 0L

    /**
     * True while an anonymous sign-in is in flight; callers arriving meanwhile wait in callbacks
     * instead of starting another sign-in.
     */
    private var signing = false

    private val callbacks = mutableListOf<(Boolean) -> Unit>()

    private var context: Context? = null

   /**
    * Uid whose publicMapAssignments node is being listened to, blank before the first listener.
    */
   private var assignmentUid = ""
    
    private var assignmentListener: ValueEventListener? = null

    /**
     * Volatile because Firebase callbacks replace it and position reads it; each update swaps in a
     * whole new map rather than mutating it.
     */
    @Volatile
    private var maps: Map<String, String> = emptyMap()   // map code → raceId

fun start(ctx: Context) {
  if (!networkEnabled) return
    context = ctx.applicationContext
    ensureIdentity { ok ->
        if (ok) {
            publish()
            listenAssignments()
            RemoteRaceStore.listen(ctx.applicationContext)
        }
    }
}

    /**
     * Answers true at once when pilot access already holds; otherwise every queued callback gets
     * true only if sign-in succeeded and pilot access holds afterwards.
     */
    @Synchronized
    fun ensureIdentity(callback: (Boolean) -> Unit) {
    if (!networkEnabled) {
        callback(false); return
    }
        if (BajaFirebase.hasPilotAccess()) {
            callback(true)
            return
        }
        callbacks += callback
        if (signing) return
        signing = true
        BajaFirebase.auth.signInAnonymously().addOnCompleteListener { task ->
            val ready = synchronized(this) {
                signing = false
                callbacks.toList().also { callbacks.clear() }
            }
            ready.forEach { it(task.isSuccessful && BajaFirebase.hasPilotAccess()) }
        }
    }

   fun heartbeat() {
    // Example: last contact at 100000 ms, a call at 150000 is skipped (gap 50000), while a call at
    // 160000 publishes.
    if (SystemClock.elapsedRealtime() - lastContact < 60_000) return
    lastContact = SystemClock.elapsedRealtime()
    publish()   
}
    /**
     * Writes only for a signed-in anonymous user, and merges with updateChildren so other children
     * under the installation node are kept.
     */
    fun publish() {
        if (!networkEnabled) return
        val context = context ?: return
        val user = BajaFirebase.auth.currentUser ?: return
        if (!user.isAnonymous) return
        val uid = user.uid ?: return
        val preferences = context.getSharedPreferences("baja_argentina", Context.MODE_PRIVATE)
        // The first publish stores the current time, and later runs reuse it, so firstSeen stays
        // fixed for the installation.
        val firstSeen = preferences.getLong("installationFirstSeen", 0L)
            .takeIf { it > 0 } ?: System.currentTimeMillis().also {
                preferences.edit().putLong("installationFirstSeen", it).apply()
            }
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val data = mutableMapOf<String, Any>(
            "version" to (version ?: "unknown"),
            "model" to "${Build.MANUFACTURER} ${Build.MODEL}".take(120),
            "firstSeen" to firstSeen,
            "lastSeen" to ServerValue.TIMESTAMP
        )
        // Pilot number, vehicle and name are added only once the device is registered.
        if (PilotAccess.isRegistered(context)) {
            data["number"] = preferences.getString("registeredNumber", "") ?: ""
            data["vehicleId"] = PilotRegistration.vehicleId(context)
            data["name"] = (preferences.getString("name", "") ?: "").take(100)
        }
        BajaFirebase.database.getReference("installations/$uid").updateChildren(data)
    }

    /**
     * Does nothing when already listening to the current uid; otherwise detaches the old listener
     * and clears maps, so no position goes out under a previous user's assignments.
     */
    private fun listenAssignments() {
        val uid = BajaFirebase.auth.currentUser?.uid ?: return
        if (uid == assignmentUid) return
        if (assignmentUid.isNotBlank() && assignmentListener != null) {
            BajaFirebase.database.getReference("publicMapAssignments/$assignmentUid")
                .removeEventListener(assignmentListener!!)
        }
        assignmentUid = uid
        maps = emptyMap()
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Children without a string raceId are dropped; for example {A1: {raceId: "r7"},
                // B2: {}} yields {A1 to r7}.
                maps = snapshot.children.mapNotNull { child ->
                    val mapCode = child.key ?: return@mapNotNull null
                    val raceId = child.child("raceId").getValue(String::class.java) ?: return@mapNotNull null
                    mapCode to raceId
                }.toMap()
            }
            override fun onCancelled(error: DatabaseError) { maps = emptyMap() }
        }
        assignmentListener = listener
        BajaFirebase.database.getReference("publicMapAssignments/$uid")
            .addValueEventListener(listener)
    }

    /**
     * Overwrites the fix under publicMaps/<code>/positions/<number> for every map code bound to
     * raceId, and writes nothing when no code matches.
     */
    fun position(number: String, lat: Double, lng: Double, time: Long, raceId: String?) {
        if (!BajaFirebase.connected || raceId == null) return
        val data = mapOf("lat" to lat, "lng" to lng, "updatedAt" to time)
        maps.filterValues { it == raceId }.keys.forEach { mapCode ->
            BajaFirebase.database.getReference("publicMaps/$mapCode/positions/$number")
                .setValue(data)
        }
    }
}
