/*
 * This is step 2: the pilot consents to position tracking, grants precise location, and is then
 * registered, after which tracking starts and race selection opens. activateSafety checks consent
 * first and then permission. It either requests the permission, whose answer arrives in
 * onRequestPermissionsResult, or goes straight to register. The status line follows
 * SafetyAccess.active and is refreshed on every resume, so coming back from settings or a later
 * screen shows the current state.
 */
package com.jalsano.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.jalsano.app.AppDesign.GREEN
import com.jalsano.app.AppDesign.INK
import com.jalsano.app.AppDesign.MUTED
import com.jalsano.app.AppDesign.RED
import java.util.UUID

class SafetySetupActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var consent: CheckBox
    private lateinit var activate: Button
    private lateinit var message: TextView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val (_, body) = AppDesign.shell(this, 2) { finish() }
        // Filled by showStatus on each resume.
        status = AppDesign.text(this, "", 14f, GREEN, true).apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(12)) }
        body.addView(status)
        val card = AppDesign.card(this)
        AppDesign.title(this, card, "Safety y permisos", "La organización necesita tu posición para asistirte en carrera.")
        // The fixed id lets Android restore the checked state when the activity is recreated.
        consent = CheckBox(this).apply {
            id = 1201
            text = "Acepto que la organización vea mi posición durante la carrera, para mi seguridad."
            setTextColor(INK)
            textSize = 14f
            // Starts checked when consent was stored before.
            isChecked = SafetyAccess.consent(this@SafetySetupActivity)
        }
        card.addView(consent, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8); bottomMargin = dp(12) })
        activate = AppDesign.button(this, "ACTIVAR SAFETY") { activateSafety() }
        card.addView(activate, LinearLayout.LayoutParams(-1, dp(52)))
        message = AppDesign.text(this, "", 14f, MUTED).apply { gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0) }
        card.addView(message)
        body.addView(card)
    }

    override fun onResume() {
        super.onResume()
        showStatus()
    }

    private fun showStatus() {
        val active = SafetyAccess.active(this)
        status.text = if (active) "●  SAFETY ACTIVO" else "○  SAFETY INACTIVO"
        status.setTextColor(if (active) GREEN else RED)
    }

    private fun show(text: String, colour: Int) {
        message.text = text
        message.setTextColor(colour)
    }

    private fun activateSafety() {
        // Without consent nothing is stored and no permission is asked.
        if (!consent.isChecked) {
            show("Aceptá el seguimiento para activar Safety.", RED)
            return
        }
        if (!SafetyAccess.hasPreciseLocation(this)) {
            // From Android 12 a request for fine location alone is ignored, so coarse goes with it.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                LOCATION_REQUEST,
            )
            return
        }
        // The permission is already granted, so registration starts at once.
        register()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Answers for other requests, or arriving while the screen closes, are ignored.
        if (requestCode != LOCATION_REQUEST || isFinishing || isDestroyed) return
        // Only the fine permission counts: approximate location is not enough for Safety.
        val fine = permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // grantResults is matched by index to permissions. An interrupted request gives empty
        // arrays and ends in the message.
        if (fine >= 0 && grantResults.getOrNull(fine) == PackageManager.PERMISSION_GRANTED) register()
        else show("Safety necesita la ubicación precisa. Permitila en los ajustes del teléfono para continuar.", RED)
    }

    private fun register() {
        // Disabled so a second tap cannot start another registration. Every answer that arrives
        // while the screen is alive enables it again.
        activate.isEnabled = false
        show("Registrando tu dorsal…", MUTED)
        // The callback receives null on success or an error message.
        PilotAccess.ensureRegistered(this) { error ->
            // The answer may arrive after the pilot has left this screen.
            if (isFinishing || isDestroyed) return@ensureRegistered
            activate.isEnabled = true
            if (error != null) {
                show(error, RED)
                return@ensureRegistered
            }
            // A new session id makes the tracker and the race recording start fresh tracks.
            getSharedPreferences("baja_argentina", MODE_PRIVATE).edit()
                .putBoolean("safetyConsent", true)
                .putString("activeSessionId", UUID.randomUUID().toString())
                .putLong("serviceStart", System.currentTimeMillis())
                .apply()
            // Started after the prefs edit, so the service can read the new session id.
            startForegroundService(Intent(this, TrackerService::class.java))
            show("", MUTED)
            // This screen stays in the back stack beneath race selection.
            startActivity(Intent(this, RaceSelectionActivity::class.java))
        }
    }

    private fun dp(value: Int) = AppDesign.dp(this, value)

    private companion object {
        const val LOCATION_REQUEST = 41
    }
}
