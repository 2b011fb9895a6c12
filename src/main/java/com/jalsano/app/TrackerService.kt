package com.jalsano.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import org.json.JSONObject

/**
 * Foreground service that shares the pilot's GPS position while Safety is active. Fixes feed the
 * race and speed recordings, the local safety track and the live positions; a 10 s tick sends
 * heartbeats and uploads what is pending.
 */
class TrackerService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var store: LocalTrackStore
    private var uploading = false
    private var destroyed = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = record(location)
        // Abstract before API 30, so they are implemented for older phones.
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    private val tick = object : Runnable {
        override fun run() {
            runCatching { InstallationRegistry.heartbeat() }
            runCatching { RaceRecording.get(this@TrackerService).heartbeat() }
            runCatching { SpeedRecording.get(this@TrackerService).flush() }
            runCatching { uploadTrack() }
            handler.postDelayed(this, 10_000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        store = LocalTrackStore(this)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel("safety", "Safety", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, "safety")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Safety activo")
            .setContentText("Compartiendo tu posición con la organización")
            .setOngoing(true)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(1, notification)
            }
        } catch (exception: RuntimeException) {
            // Android refuses a location service without the permission or from the background.
            stopSelf()
            return
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            runCatching {
                (getSystemService(LOCATION_SERVICE) as LocationManager).requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper(),
                )
            }
        }
        // Android may restart this sticky service alone, with no screen having started the registry.
        InstallationRegistry.start(this)
        handler.postDelayed(tick, 10_000)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        destroyed = true
        handler.removeCallbacks(tick)
        runCatching { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(listener) }
        store.close()
        super.onDestroy()
    }

    private fun record(location: Location) {
        val prefs = getSharedPreferences("baja_argentina", MODE_PRIVATE)
        val vehicleId = PilotRegistration.vehicleId(this)
        val number = prefs.getString("number", "").orEmpty()
        val recording = RaceRecording.get(this)
        // Each step is isolated, so one failing store does not stop the others.
        runCatching { recording.observe(location) }
        runCatching { SpeedRecording.get(this).observe(location) }
        // A blank number would address every position of the public map.
        if (number.isNotBlank()) runCatching {
            InstallationRegistry.position(number, location.latitude, location.longitude, location.time, recording.raceId)
        }
        if (vehicleId.isBlank()) return
        runCatching {
            store.record(
                vehicleId,
                prefs.getString("activeSessionId", null) ?: "local",
                location.time,
                JSONObject()
                    .put("lat", location.latitude)
                    .put("lng", location.longitude)
                    .put("accuracy", location.accuracy.toDouble())
                    .apply { if (location.hasAltitude()) put("altitude", location.altitude) }
                    .apply { if (location.hasSpeed()) put("speed", location.speed.toDouble()) },
            )
        }
        // OvertakePanel reads these fields from livePositions.
        runCatching {
            FirebaseRest.put(
                "livePositions/$vehicleId",
                JSONObject()
                    .put("number", number)
                    .put("lat", location.latitude)
                    .put("lng", location.longitude)
                    .put("updatedAt", location.time)
                    .toString(),
            )
        }
    }

    private fun uploadTrack() {
        val vehicleId = PilotRegistration.vehicleId(this)
        // One request at a time: offline writes would otherwise queue the same points again.
        if (uploading || vehicleId.isBlank()) return
        val points = store.pending(vehicleId)
        if (points.isEmpty()) return
        val updates = JSONObject()
        points.forEach { updates.put("tracks/${it.vehicle}/${it.session}/${it.timestamp}", it.payload) }
        uploading = true
        FirebaseRest.patch("", updates.toString()) { ok ->
            uploading = false
            // After onDestroy the store is closed; unacknowledged points are simply sent again.
            if (ok && !destroyed) store.acknowledge(points)
        }
    }

    companion object {
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running
    }
}
