// Stand-in for the Firebase SDK classes com.google.firebase.database.DatabaseError and
// DatabaseException (the real SDK is not served here).
package com.google.firebase.database

class DatabaseError internal constructor(val message: String) {
    fun toException() = DatabaseException(message)

    override fun toString() = "DatabaseError: $message"
}

class DatabaseException(message: String) : RuntimeException(message)
