// Stand-in for the Firebase SDK class com.google.firebase.database.DatabaseReference (the real SDK
// is not served here). Writes, reads and listeners go to the in-memory tree in FirebaseDatabase.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

class DatabaseReference internal constructor(private val path: List<String>) {
    private val database get() = FirebaseDatabase.getInstance()

    /** Last path segment, or null for the root. */
    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(path + FirebaseDatabase.parsePath(pathString))

    /** Replaces the value here; null deletes it. The task completes on the main looper. */
    fun setValue(value: Any?): Task<Void?> = database.write(listOf(path to value))

    /** Writes each relative path ("a/b/c") in one step; null values delete. */
    fun updateChildren(update: Map<String, Any?>): Task<Void?> =
        database.write(update.map { (key, value) -> path + FirebaseDatabase.parsePath(key) to value })

    /** Reads the current value; fails while offline (except under ".info"). */
    fun get(): Task<DataSnapshot> = database.read(path)

    /** Posts the current value at once, then posts again on every change at or below this path. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.addListener(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.removeListener(path, listener)
    }

    override fun toString() = "/" + path.joinToString("/")
}
