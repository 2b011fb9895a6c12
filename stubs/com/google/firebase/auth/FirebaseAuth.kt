// Stand-in for the Firebase SDK class com.google.firebase.auth.FirebaseAuth (the real SDK is not
// served here). Only anonymous sign-in, which always succeeds locally.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Completes on the main looper. Keeps an anonymous user already signed in; otherwise signs in
     * a new anonymous user with a random uid and notifies the auth state listeners first.
     */
    fun signInAnonymously(): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        post {
            val user = currentUser?.takeIf { it.isAnonymous }
                ?: FirebaseUser(UUID.randomUUID().toString().replace("-", ""), true).also { changeUser(it) }
            source.setResult(AuthResult(user))
        }
        return source.task
    }

    /** Clears currentUser at once; listeners are notified on the main looper. */
    fun signOut() {
        if (currentUser != null) changeUser(null)
    }

    /** The listener is posted the current state at once, then again on each sign-in or sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    private fun changeUser(user: FirebaseUser?) {
        currentUser = user
        for (listener in listeners) post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private val shared = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
