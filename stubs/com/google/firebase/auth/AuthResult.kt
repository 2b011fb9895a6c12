// Stand-in for the Firebase SDK interface com.google.firebase.auth.AuthResult (the real SDK is not
// served here).
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
