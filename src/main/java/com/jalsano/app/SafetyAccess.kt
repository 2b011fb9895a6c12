/*
 * Decides where opening a race leads: restricted users get a toast and MainActivity, others reach
 * NavigatorActivity only while the tracker service runs, safety consent is stored and fine
 * location is granted, and otherwise SafetySetupActivity.
 */
package com.jalsano.app

import android.app.Activity
import android.content.Context
import android.content.Intent

object SafetyAccess {
    fun hasPreciseLocation(context: Context): Boolean =
        context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
    /**
     * Defaults to false until the flag is written.
     */
    fun consent(context: Context): Boolean =
        context.getSharedPreferences("baja_argentina", Context.MODE_PRIVATE).getBoolean("safetyConsent", false)
    fun active(context: Context): Boolean = TrackerService.isRunning() && consent(context) && hasPreciseLocation(context)
    fun openRace(activity: Activity, id: String) {
        if (RaceUiAccess.restricted(activity)) {
            android.widget.Toast.makeText(activity, RaceUiAccess.MESSAGE, android.widget.Toast.LENGTH_LONG).show()
            activity.startActivity(Intent(activity, MainActivity::class.java))
        } else if (active(activity)) activity.startActivity(Intent(activity, NavigatorActivity::class.java).putExtra("raceId", id))
        else activity.startActivity(Intent(activity, SafetySetupActivity::class.java))
    }
}
