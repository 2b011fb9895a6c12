// Stand-in for the Firebase SDK class com.google.firebase.database.ServerValue (the real SDK is
// not served here).
package com.google.firebase.database

object ServerValue {
    /** Placeholder replaced by the write's time (epoch milliseconds, Long) when the write applies. */
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
