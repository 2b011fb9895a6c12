// Stand-in for the Firebase SDK class com.google.firebase.auth.FirebaseUser (the real SDK is not
// served here).
package com.google.firebase.auth

class FirebaseUser internal constructor(val uid: String, val isAnonymous: Boolean) {
    override fun toString() = "FirebaseUser(uid=$uid, isAnonymous=$isAnonymous)"
}
