// Stand-in for the Firebase SDK class com.google.firebase.database.FirebaseDatabase (the real SDK
// is not served here). One in-memory JSON tree per process; see DatabaseReference for the calls.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Collections
import java.util.TreeMap

/**
 * Keeps one process-wide in-memory tree with no server, unlike the SDK, which syncs a remote
 * database; writes made while offline are queued and neither change the tree nor reach listeners
 * until goOnline, whereas the SDK applies them locally and raises events at once.
 */
class FirebaseDatabase private constructor() {
    private class Write(val updates: List<Pair<List<String>, Any?>>, val task: TaskCompletionSource<Void?>)

    private class Registration(val path: List<String>, val listener: ValueEventListener)

    private val lock = Any()
    private var root: Any? = null
    private var online = true
    private val queue = mutableListOf<Write>()
    private val registrations = mutableListOf<Registration>()

    val reference: DatabaseReference
        get() = DatabaseReference(emptyList())

    fun getReference(path: String): DatabaseReference = DatabaseReference(parsePath(path))

    /** Drops the writes queued while offline; their tasks fail. */
    fun purgeOutstandingWrites() {
        val dropped = synchronized(lock) { queue.toList().also { queue.clear() } }
        for (write in dropped) {
            val error = DatabaseError("The write was canceled by the user.").toException()
            post { write.task.setException(error) }
        }
    }

    fun goOffline() = setOnline(false)

    /** Reconnects: ".info/connected" listeners hear true, then queued writes apply in order. */
    fun goOnline() = setOnline(true)

    private fun setOnline(value: Boolean) = synchronized(lock) {
        if (online == value) return@synchronized
        online = value
        fireChanges(root, !value)
        if (value) {
            queue.forEach { apply(it) }
            queue.clear()
        }
    }

    internal fun write(updates: List<Pair<List<String>, Any?>>): Task<Void?> {
        if (updates.any { it.first.firstOrNull() == ".info" }) throw DatabaseException("Invalid write location: .info")
        val write = Write(updates.map { (path, value) -> path to normalise(value) }, TaskCompletionSource())
        synchronized(lock) { if (online) apply(write) else queue += write }
        return write.task.task
    }

    internal fun read(path: List<String>): Task<DataSnapshot> {
        val source = TaskCompletionSource<DataSnapshot>()
        synchronized(lock) {
            if (online || path.firstOrNull() == ".info") {
                val snapshot = snapshot(path)
                post { source.setResult(snapshot) }
            } else {
                post { source.setException(DatabaseException("Client is offline")) }
            }
        }
        return source.task
    }

    internal fun addListener(path: List<String>, listener: ValueEventListener) = synchronized(lock) {
        val registration = Registration(path, listener)
        registrations += registration
        deliver(registration)
    }

    internal fun removeListener(path: List<String>, listener: ValueEventListener) = synchronized(lock) {
        registrations.removeAll { it.path == path && it.listener === listener }
    }

    private fun apply(write: Write) {
        val before = root
        // Server timestamps take the device clock when the write applies, unlike the SDK, where
        // the server supplies the time.
        val now = System.currentTimeMillis()
        for ((path, value) in write.updates) root = setAt(root, path, 0, resolve(value, now))
        fireChanges(before, online)
        post { write.task.setResult(null) }
    }

    /** Posts an event to every listener whose value differs from the one in the old state. */
    private fun fireChanges(oldRoot: Any?, oldOnline: Boolean) {
        for (registration in registrations.toList()) {
            val path = registration.path
            if (valueAt(oldRoot, oldOnline, path) != valueAt(root, online, path)) deliver(registration)
        }
    }

    private fun deliver(registration: Registration) {
        val snapshot = snapshot(registration.path)
        post {
            val active = synchronized(lock) { registrations.any { it === registration } }
            if (active) registration.listener.onDataChange(snapshot)
        }
    }

    private fun snapshot(path: List<String>) = DataSnapshot(path.lastOrNull(), valueAt(root, online, path))

    private object Timestamp

    companion object {
        private val shared = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = shared

        /** Firebase key order: integer keys numerically first, then the rest as strings. */
        internal val keyOrder = Comparator<String> { a, b ->
            val x = a.toIntOrNull()?.takeIf { it.toString() == a }
            val y = b.toIntOrNull()?.takeIf { it.toString() == b }
            when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }

        /**
         * Keys are not checked for characters such as '.', '#', '$', '[' or ']', which the SDK
         * rejects with an exception.
         */
        internal fun parsePath(path: String) = path.split('/').filter { it.isNotEmpty() }

        internal fun childAt(value: Any?, path: List<String>): Any? =
            path.fold(value) { node, key -> (node as? Map<*, *>)?.get(key) }

        private fun valueAt(root: Any?, online: Boolean, path: List<String>): Any? =
            if (path.firstOrNull() == ".info") childAt(mapOf("connected" to online), path.drop(1))
            else childAt(root, path)

        private fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }

        private fun frozen(map: TreeMap<String, Any?>): Any? =
            if (map.isEmpty()) null else Collections.unmodifiableSortedMap(map)

        /** Copies a written value into tree form: nested sorted maps, Long, Double, String, Boolean. */
        private fun normalise(value: Any?): Any? = when (value) {
            // Values of any class not listed here throw, unlike the SDK, which also maps
            // bean-style classes to maps.
            null, is String, is Boolean, is Long, is Double -> value
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Char -> value.toString()
            is Map<*, *> ->
                if (value.size == 1 && value[".sv"] == "timestamp") Timestamp
                else frozen(TreeMap<String, Any?>(keyOrder).apply {
                    for ((k, v) in value) normalise(v)?.let { put(k.toString(), it) }
                })
            is List<*> -> normalise(value.withIndex().associate { (i, v) -> i.toString() to v })
            is Array<*> -> normalise(value.toList())
            else -> throw DatabaseException("Unsupported value type: ${value.javaClass.name}")
        }

        private fun resolve(value: Any?, now: Long): Any? = when (value) {
            Timestamp -> now
            is Map<*, *> -> frozen(TreeMap<String, Any?>(keyOrder).apply {
                for ((k, v) in value) put(k as String, resolve(v, now))
            })
            else -> value
        }

        /** Returns the node with the value set at path; emptied maps become null and vanish. */
        private fun setAt(node: Any?, path: List<String>, index: Int, value: Any?): Any? {
            if (index == path.size) return value
            if (node !is Map<*, *> && value == null) return node
            val map = TreeMap<String, Any?>(keyOrder)
            if (node is Map<*, *>) for ((k, v) in node) map[k as String] = v
            val child = setAt(map[path[index]], path, index + 1, value)
            if (child == null) map.remove(path[index]) else map[path[index]] = child
            return frozen(map)
        }
    }
}
