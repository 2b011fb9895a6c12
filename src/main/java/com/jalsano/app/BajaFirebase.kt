/*
 * Gives access to the default Firebase auth and database and tracks whether the database is
 * connected. The listener is attached on the object's first use, so connected stays false until
 * then and until the first answer arrives.
 */
package com.jalsano.app

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

object BajaFirebase {
    /**
     * A getter, so each read calls getInstance instead of holding a reference.
     */
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    val database: FirebaseDatabase get() = FirebaseDatabase.getInstance()

    /**
     * The database's live connection state, kept by a listener on ".info/connected".
     */
    @Volatile
    var connected = false
        private set

    init {
        database.getReference(".info/connected").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                connected = snapshot.getValue(Boolean::class.java) == true
            }
            override fun onCancelled(error: DatabaseError) { connected = false }
        })
    }

    /**
     * Pilot access is a signed-in anonymous user.
     */
    fun hasPilotAccess(): Boolean = auth.currentUser?.isAnonymous == true
}
