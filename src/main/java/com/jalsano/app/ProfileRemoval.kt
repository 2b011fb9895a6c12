/*
 * Watches Firebase Realtime Database for a profile deletion aimed at the signed-in anonymous user,
 * then wipes that user's local profile and returns the app to LoginActivity. install hooks both
 * activity lifecycle callbacks and an auth-state listener, and each new anonymous uid gets a
 * listener on its profileDeletions node. A deletion id goes to receive, which clears the stored
 * keys in two commits, stops tracking, revokes recordings, archives local tracks and drops queued
 * database writes. The resumed activity is held weakly so receive can restart the login task, and
 * later resumes redirect again while profileDeleted is set.
 */
package com.jalsano.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import java.lang.ref.WeakReference

/**
 * Watches for the administrator deleting the anonymous rider's profile, clears the
 * local profile data and sends the user back to the login screen.
 */
object ProfileRemoval : Application.ActivityLifecycleCallbacks {
    private var app: Application? = null
    private var current = WeakReference<Activity?>(null)
    /**
     * Empty means no user is watched; repeated auth callbacks for the same uid are ignored, so the
     * listener is not registered twice.
     */
    private var watchedUid: String = ""
    private var removalRef: DatabaseReference? = null
    private var removalListener: ValueEventListener? = null
    const val MESSAGE = "El administrador eliminó tu perfil. Volvé a iniciar el registro. Si creés que es un error, contactá a la organización."

    /**
     * Stays false until install has set app, because a null from the safe-call chain does not
     * equal true.
     */
    val blocked: Boolean
        get() = app?.getSharedPreferences("baja_argentina", Application.MODE_PRIVATE)?.getBoolean("profileDeleted", false) == true

    fun install(application: Application) {
        if (app === application) return
        app = application
        application.registerActivityLifecycleCallbacks(this)
        BajaFirebase.auth.addAuthStateListener { auth ->
            val uid = auth.currentUser?.takeIf { it.isAnonymous }?.uid.orEmpty()
            if (uid == watchedUid) return@addAuthStateListener
            // The previous uid's listener is detached before switching, so its deletion cannot act
            // on the new user.
            removalListener?.let { removalRef?.removeEventListener(it) }
            removalRef = null
            removalListener = null
            watchedUid = uid
            if (uid.isBlank()) return@addAuthStateListener
            removalRef = BajaFirebase.database.getReference("profileDeletions/$uid")
            removalListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Drops callbacks delivered after a sign-out or user switch that were already
                    // in flight when the listener was detached.
                    if (watchedUid != uid || BajaFirebase.auth.currentUser?.uid != uid) return
                    val id = snapshot.child("id").getValue(String::class.java) ?: return
                    receive(application, id)
                }
                override fun onCancelled(error: DatabaseError) {
                }
            }
            removalRef!!.addValueEventListener(removalListener!!)
        }
    }

    internal fun receive(context: Context, deletionId: String) {
        val preferences = context.getSharedPreferences("baja_argentina", Application.MODE_PRIVATE)
        // A repeated id is skipped, but the handled id is stored only in the second commit, so a
        // run that throws earlier is retried when the same id is delivered again.
        if (deletionId.isBlank() || preferences.getString("handledProfileDeletionId", null) == deletionId) return
        // commit writes synchronously, so profileDeleted is on disk before tracking and recordings
        // are shut down.
        preferences.edit()
            .putBoolean("profileDeleted", true)
            .putBoolean("profileReentryRequested", false)
            .remove("registeredUid")
            .remove("registeredNumber")
            .remove("registeredVehicleId")
            .remove("safetyConsent")
            .putBoolean("configured", false)
            .commit()
        context.stopService(Intent(context, TrackerService::class.java))
        RaceRecording.get(context).revokeProfile()
        SpeedRecording.get(context).revokeProfile()
        val trackStore = LocalTrackStore(context)
        // close runs even if archiveProfile throws; the exception then skips the second commit.
        try {
            trackStore.archiveProfile()
        } finally {
            trackStore.close()
        }
        BajaFirebase.database.purgeOutstandingWrites()
        preferences.edit()
            .putString("handledProfileDeletionId", deletionId)
            .remove("number")
            .remove("name")
            .remove("navigator")
            .remove("phone")
            .remove("category")
            .remove("categoryId")
            .remove("vehicle")
            .remove("emergencyContactName")
            .remove("emergencyContactPhone")
            .remove("activeSessionId")
            .remove("serviceStart")
            .remove("safetyStopRequested")
            .remove("safetyStopPending")
            .remove("lastOrgMessageTimestamp")
            .remove("hasUnreadOrgMessage")
            .remove("unreadOrgMessageCount")
            .commit()
        val activity = current.get()
        // With no live foreground activity, no redirect happens here; onActivityResumed handles it
        // on the next resume.
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) {}
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        val preferences = activity.getSharedPreferences("baja_argentina", Application.MODE_PRIVATE)
        // LoginActivity is excluded so redirecting to it cannot loop; profileReentryRequested
        // suppresses the redirect.
        if (activity !is LoginActivity && preferences.getBoolean("profileDeleted", false) && !preferences.getBoolean("profileReentryRequested", false)) {
            activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }
    override fun onActivityPaused(activity: Activity) {
        // Cleared only if this is still the tracked activity, so an older activity pausing after a
        // newer one resumed does not clear the newer reference.
        if (current.get() === activity) current.clear()
    }
    override fun onActivityDestroyed(activity: Activity) {
        if (current.get() === activity) current.clear()
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
}
