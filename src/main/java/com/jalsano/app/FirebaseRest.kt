/*
 * Converts JSON text into plain values for Realtime Database writes and returns reads as JSON
 * text, reporting each result through a callback.
 */
package com.jalsano.app

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Writes and reads Realtime Database paths through the Firebase SDK.
 */
object FirebaseRest {
    fun put(path: String, json: String, callback: ((Boolean) -> Unit)? = null) {
        // Writes are refused with false when pilot access is missing or ProfileRemoval.blocked is
        // set; get checks only access.
        if (!BajaFirebase.hasPilotAccess() || ProfileRemoval.blocked) {
            callback?.invoke(false)
            return
        }
        try {
            // Parse errors and SDK exceptions thrown here land in the catch and report false
            // instead of propagating.
            val value = nativeValue(JSONTokener(json).nextValue())
            BajaFirebase.database.getReference(path)
                .setValue(value)
                .addOnCompleteListener { task -> callback?.invoke(task.isSuccessful) }
        } catch (_: Exception) {
            callback?.invoke(false)
        }
    }

    fun patch(path: String, json: String, callback: ((Boolean) -> Unit)? = null) {
        if (!BajaFirebase.hasPilotAccess() || ProfileRemoval.blocked) {
            callback?.invoke(false)
            return
        }
        try {
            BajaFirebase.database.getReference(path)
                .updateChildren(objectValues(JSONObject(json)))
                .addOnCompleteListener { task -> callback?.invoke(task.isSuccessful) }
        } catch (_: Exception) {
            callback?.invoke(false)
        }
    }

    fun get(path: String, callback: (String?) -> Unit) {
        if (!BajaFirebase.hasPilotAccess()) {
            callback(null)
            return
        }
        try {
            BajaFirebase.database.getReference(path)
                .get()
                .addOnSuccessListener { snapshot ->
                    callback(JSONObject.wrap(snapshot.value)?.toString() ?: "null")
                }
                .addOnFailureListener { callback(null) }
        } catch (_: Exception) {
            callback(null)
        }
    }

    fun objectValues(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associate { key -> key to nativeValue(json.get(key)) }

    /**
     * Recursively turns JSONObject into maps and JSONArray into lists, and maps JSONObject.NULL to
     * null, so the SDK gets types it accepts.
     */
    private fun nativeValue(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> objectValues(value)
        is JSONArray -> (0 until value.length()).map { index -> nativeValue(value.get(index)) }
        else -> value
    }
}
