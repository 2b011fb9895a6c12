package com.jalsano.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Shared set-up for the Robolectric tests: the app, the main looper and the database stand-in. */
val app: Application get() = RuntimeEnvironment.getApplication()
val prefs: SharedPreferences get() = app.getSharedPreferences("baja_argentina", Context.MODE_PRIVATE)
val cloud: FirebaseDatabase get() = FirebaseDatabase.getInstance()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** An empty, online database and no signed-in user. */
fun resetCloud() {
    // Robolectric clears the main looper between tests, which can drop the first delivery to
    // BajaFirebase's ".info/connected" listener: a reconnect delivers the state again.
    BajaFirebase.hasPilotAccess()
    cloud.goOffline()
    cloud.purgeOutstandingWrites()
    cloud.goOnline()
    cloud.reference.setValue(null)
    FirebaseAuth.getInstance().signOut()
    RemoteRaceStore.restore(app)
    // The registry outlives each test's Application: it starts again unstarted, with no contact yet.
    InstallationRegistry::class.java.run {
        getDeclaredField("context").apply { isAccessible = true }.set(null, null)
        getDeclaredField("lastContact").apply { isAccessible = true }.set(null, 0L)
    }
    dropStaleAuthListeners()
    idle()
}

/**
 * Each test has a new Application whose ProfileRemoval.install adds an auth listener to the
 * process-wide stand-in; only the newest, the current Application's, is kept.
 */
private fun dropStaleAuthListeners() {
    val field = FirebaseAuth::class.java.getDeclaredField("listeners").apply { isAccessible = true }
    val listeners = field.get(FirebaseAuth.getInstance()) as MutableList<*>
    listeners.retainAll(listOfNotNull(listeners.lastOrNull()).toSet())
}

fun signIn(): String {
    FirebaseAuth.getInstance().signInAnonymously()
    idle()
    return FirebaseAuth.getInstance().currentUser!!.uid
}

fun read(path: String): Any? {
    var value: Any? = null
    cloud.getReference(path).get().addOnSuccessListener { value = it.value }
    idle()
    return value
}

fun write(path: String, value: Any?) {
    cloud.getReference(path).setValue(value)
    idle()
}

/** Pilot data as LoginActivity saves it, with the first category of assets/categories.json. */
fun savePilot(number: String = "12", category: PilotCategory = PilotCategories.all(app).first()) {
    prefs.edit().putString("number", number).putString("name", "Ana Pérez")
        .putString("category", category.label).putString("categoryId", category.id)
        .putBoolean("configured", true).commit()
}

fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

fun setOnline(online: Boolean) {
    val manager = app.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

fun fix(lat: Double, lng: Double, speed: Float = 10f, time: Long = System.currentTimeMillis()) =
    Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        accuracy = 5f
        this.speed = speed
        this.time = time
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
