/*
 * Validates race numbers, chooses vehicle ids, resets tracking when the number changes, and builds
 * the update map that PilotAccess commits. A vehicle id is the number itself when this uid already
 * owned it, and the uid otherwise.
 */
package com.jalsano.app

import android.content.Context
import android.content.Intent
import com.google.firebase.database.ServerValue

object PilotRegistration {

    /**
     * One to six ASCII digits: "0" and "000123" pass, "" and "1234567" fail.
     */
    fun validNumber(number: String): Boolean = number.matches(Regex("[0-9]{1,6}"))

    fun vehicleId(context: Context): String {
        val preferences = context.getSharedPreferences("baja_argentina", Context.MODE_PRIVATE)
        return preferences.getString("registeredVehicleId", null)
            ?: preferences.getString("registeredNumber", null)
            ?: preferences.getString("number", "")
            ?: ""
    }

    /**
     * Unlike vehicleId, this returns null when nothing is registered instead of using the
     * unconfirmed entered number.
     */
    fun uploadVehicleId(context: Context): String? {
        val preferences = context.getSharedPreferences("baja_argentina", Context.MODE_PRIVATE)
        return preferences.getString("registeredVehicleId", null)
            ?: preferences.getString("registeredNumber", null)
    }

    fun registrationId(uid: String, number: String, previous: String?, previousOwner: String?): String {
        // E.g. previous "12", number "12" and owner equal to uid give "12"; any other combination
        // gives the uid.
        return if (previous == number && previousOwner == uid) number else uid
    }

    fun prepareNumber(context: Context, number: String) {
        val preferences = context.getSharedPreferences("baja_argentina", Context.MODE_PRIVATE)
        val previousNumber = preferences.getString("number", null)
            ?: preferences.getString("registeredNumber", null)
        // Nothing is reset on the first entry or when the same number is saved again.
        if (previousNumber == null || previousNumber == number) return

        // Stops tracking, closes both recordings and drops queued database writes so data for the
        // old number isn't sent, then clears session and consent keys.
        context.stopService(Intent(context, TrackerService::class.java))
        RaceRecording.get(context).finish("CAMBIO_DORSAL")
        SpeedRecording.get(context).resetSession("CAMBIO_DORSAL")
        BajaFirebase.database.purgeOutstandingWrites()
        preferences.edit()
            .remove("safetyStopRequested")
            .remove("safetyStopPending")
            .remove("activeSessionId")
            .remove("serviceStart")
            .remove("safetyConsent")
            .apply()
    }

    fun updates(
        uid: String,
        number: String,
        previous: String?,
        previousOwner: String?,
        deletionId: String?,
    ): Map<String, Any?> {
        // Both values become database path segments; invalid input throws
        // IllegalArgumentException.
        require(uid.matches(Regex("[a-zA-Z0-9_-]+")) && validNumber(number))
        val vehicleId = registrationId(uid, number, previous, previousOwner)
        val updates = mutableMapOf<String, Any?>(
            "pilotVehicles/$uid" to vehicleId,
            "vehicleOwners/$vehicleId" to uid,
            "vehicles/$vehicleId/number" to number,
        )
        // The old number's owner entry is removed only when the number actually changed and this
        // uid held it.
        if (previous != null && previous != number && validNumber(previous) && previousOwner == uid) {
            updates["vehicleOwners/$previous"] = null
        }
        // Clears the deletion marker and records the acknowledgement with a server timestamp in
        // the same write.
        if (deletionId != null) {
            updates["profileDeletions/$uid"] = null
            updates["profileReentries/$uid"] = mapOf(
                "deletionId" to deletionId,
                "acknowledgedAt" to ServerValue.TIMESTAMP,
            )
        }
        return updates
    }
}
