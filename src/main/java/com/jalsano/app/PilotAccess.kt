/*
 * Checks and establishes that the signed-in anonymous Firebase user holds the pilot's race number
 * in the database. isRegistered compares the current uid and number with what the last successful
 * registration saved in preferences. ensureRegistered validates locally and falls back to
 * isRegistered when offline. Otherwise it reads the user's current vehicle pointer and any pending
 * deletion, and sometimes the previous number's owner, then hands off to reserveCommit for one
 * multi-path write. A shared completed flag and a 25-second main-thread timeout keep the callback
 * to a single call: null on success, a user-facing message otherwise.
 */
package com.jalsano.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Tasks
import com.google.firebase.database.DataSnapshot

object PilotAccess {

    /**
     * Requires that the profile is not deleted, that an anonymous user exists, and that its uid
     * and the current number both match what reserveCommit last stored; editing the number alone
     * makes this false until registration runs again.
     */
    fun isRegistered(context: Context): Boolean {
        val preferences = context.getSharedPreferences("baja_argentina", Context.MODE_PRIVATE)
        if (preferences.getBoolean("profileDeleted", false)) return false
        val user = BajaFirebase.auth.currentUser ?: return false
        return user.isAnonymous &&
                preferences.getString("registeredUid", null) == user.uid &&
                preferences.getString("registeredNumber", null) ==
                    preferences.getString("number", null)
    }

    fun ensureRegistered(context: Context, callback: (message: String?) -> Unit) {
        val preferences = context.getSharedPreferences("baja_argentina", Context.MODE_PRIVATE)
        // A deleted profile blocks registration unless the user has asked to re-enter.
        if (preferences.getBoolean("profileDeleted", false) &&
            !preferences.getBoolean("profileReentryRequested", false)
        ) {
            callback(ProfileRemoval.MESSAGE)
            return
        }
        val number = preferences.getString("number", "").orEmpty()
        if (!PilotRegistration.validNumber(number)) {
            callback("Revisá el dorsal en tus datos.")
            return
        }
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        // Without internet a new number can't be reserved, so success is reported only if the
        // existing registration still matches.
        if (capabilities == null || !capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
            )
        ) {
            if (isRegistered(context)) {
                callback(null)
            } else {
                callback("Necesitás conexión para registrar un dorsal nuevo.")
            }
            return
        }
        val handler = Handler(Looper.getMainLooper())
        // Shared by the timeout, finish and every async listener; once it is set, later results
        // are ignored.
        var completed = false
        // Reports a failure if the registration has not finished in time.
        val timeout = Runnable {
            if (!completed) {
                completed = true
                callback("No se pudo registrar el dorsal. Revisá la conexión y volvé a intentar.")
            }
        }
        handler.postDelayed(timeout, 25_000L)
        // Also cancels the pending timeout so it can't deliver a second message.
        fun finish(message: String?) {
            if (completed) return
            completed = true
            handler.removeCallbacks(timeout)
            callback(message)
        }

        fun reserve() {
            val user = BajaFirebase.auth.currentUser
            if (user == null || !user.isAnonymous) {
                finish("No se pudo identificar el teléfono.")
                return
            }
            if (completed) return
            val database = BajaFirebase.database.reference
            // Both reads must succeed, and results keep argument order: index 0 is the user's
            // vehicle pointer and index 1 the deletion record.
            Tasks.whenAllSuccess<Any>(
                database.child("pilotVehicles/${user.uid}").get(),
                database.child("profileDeletions/${user.uid}").get(),
            ).addOnCompleteListener { read ->
                if (completed) return@addOnCompleteListener
                if (!read.isSuccessful) {
                    finish(
                        "No se pudieron verificar tus datos. Revisá la conexión y volvé a intentar; " +
                            "si continúa, avisá a la organización.",
                    )
                    return@addOnCompleteListener
                }
                val results = read.result
                val pointer = (results[0] as DataSnapshot)
                    .getValue(String::class.java)
                val deletionId = (results[1] as DataSnapshot)
                    .child("id").getValue(String::class.java)
                // A deletion is acted on unless it is the one already handled and re-entry was
                // requested; e.g. handled id "a" and server id "b" leads to receive and stop.
                if (deletionId != null &&
                    (preferences.getString("handledProfileDeletionId", null) != deletionId ||
                        !preferences.getBoolean("profileReentryRequested", false))
                ) {
                    ProfileRemoval.receive(context, deletionId)
                    finish(ProfileRemoval.MESSAGE)
                    return@addOnCompleteListener
                }
                // With no valid previous number there is no owner to look up, so previousOwner is
                // null and registrationId falls back to the uid.
                if (pointer == null || !PilotRegistration.validNumber(pointer)) {
                    reserveCommit(preferences, user.uid, number, pointer, deletionId, { completed }, ::finish, null)
                    return@addOnCompleteListener
                }
                // Learns who owns the previous number so the update releases it only if this uid
                // held it.
                database.child("vehicleOwners/$pointer").get().addOnCompleteListener { owner ->
                    if (!owner.isSuccessful) {
                        finish("No se pudo completar el cambio de dorsal. Volvé a intentar con conexión.")
                        return@addOnCompleteListener
                    }
                    reserveCommit(
                        preferences,
                        user.uid,
                        number,
                        pointer,
                        deletionId,
                        { completed },
                        ::finish,
                        owner.result.getValue(String::class.java),
                    )
                }
            }
        }

        // Identity is set up first when pilot access is missing; a late result after the timeout
        // is dropped by the completed check.
        if (BajaFirebase.hasPilotAccess()) reserve()
        else InstallationRegistry.ensureIdentity { ready ->
            when {
                completed -> Unit
                ready -> reserve()
                else -> finish("No se pudo registrar el teléfono. Revisá la conexión y volvé a intentar.")
            }
        }
    }

    /**
     * Rechecks completion and the number, snapshots the handled deletion id, then sends every path
     * from PilotRegistration.updates in one updateChildren call; local keys are saved only if the
     * write succeeded and nothing changed meanwhile.
     */
    private fun reserveCommit(
        preferences: SharedPreferences,
        uid: String,
        number: String,
        previous: String?,
        deletionId: String?,
        isCompleted: () -> Boolean,
        finish: (String?) -> Unit,
        previousOwner: String?,
    ) {
        // The number may have changed while the reads were in flight.
        if (isCompleted() || preferences.getString("number", null) != number) {
            finish("Tus datos cambiaron. Volvé a activar Safety.")
            return
        }
        // Captured before the write so that a deletion handled during it makes the commit fail
        // instead of being overwritten with profileDeleted false.
        val handledDeletionId = preferences.getString("handledProfileDeletionId", null)
        BajaFirebase.database.reference
            .updateChildren(PilotRegistration.updates(uid, number, previous, previousOwner, deletionId))
            .addOnCompleteListener { write ->
                if (isCompleted()) return@addOnCompleteListener
                if (write.isSuccessful &&
                    preferences.getString("handledProfileDeletionId", null) == handledDeletionId &&
                    preferences.getString("number", null) == number
                ) {
                    // isRegistered and PilotRegistration.vehicleId read these keys later; clearing
                    // the two flags ends the removal state.
                    preferences.edit()
                        .putString("registeredUid", uid)
                        .putString("registeredNumber", number)
                        .putString(
                            "registeredVehicleId",
                            PilotRegistration.registrationId(uid, number, previous, previousOwner),
                        )
                        .putBoolean("profileDeleted", false)
                        .putBoolean("profileReentryRequested", false)
                        .apply()
                    InstallationRegistry.publish()
                    finish(null)
                } else {
                    finish(
                        "No se pudo registrar el dorsal $number. Revisá la conexión y volvé a " +
                            "intentar; si continúa, avisá a la organización.",
                    )
                }
            }
    }
}
