// Stand-in for the Firebase SDK interface com.google.firebase.database.ValueEventListener (the
// real SDK is not served here). Callbacks run on the main looper.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    /** Never called by the stand-in, which has no security rules. */
    fun onCancelled(error: DatabaseError)
}
