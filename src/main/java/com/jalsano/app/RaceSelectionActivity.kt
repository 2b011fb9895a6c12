/*
 * Shows the bundled races as a two-column grid of cards under a safety status line, and tapping
 * that line opens safety setup. Each card shows a logo or name, the location, offline availability
 * and an enter button. Entering first downloads the race, then opens it through SafetyAccess.
 * While resumed, a one-second ticker refreshes the safety line and rebuilds the grid when the
 * remote catalog's string form changes. onPause stops the ticker.
 */
package com.jalsano.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.jalsano.app.AppDesign.GREEN
import com.jalsano.app.AppDesign.INK
import com.jalsano.app.AppDesign.MUTED
import com.jalsano.app.AppDesign.RED

class RaceSelectionActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private lateinit var racesBody: LinearLayout
    /**
     * String form of RemoteRaceStore.catalog at the last rebuild. It only detects a change, since
     * the cards themselves come from BundledRaces.all.
     */
    private var catalogueVersion = ""
    /**
     * Reposts itself every 1000 ms on the main looper until onPause removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            // The guards are needed because onCreate can return at the redirect check before these
            // views are assigned.
            if (::status.isInitialized) {
                val active = SafetyAccess.active(this@RaceSelectionActivity)
                status.text = if (active) "●  SAFETY ACTIVO" else "○  SAFETY INACTIVO · TOCÁ PARA ACTIVAR"
                status.setTextColor(if (active) GREEN else RED)
            }
            if (::racesBody.isInitialized && catalogueVersion != RemoteRaceStore.catalog.toString()) {
                catalogueVersion = RemoteRaceStore.catalog.toString()
                renderRaces()
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On redirect the rest of setup is skipped, which leaves status and racesBody unassigned.
        if (RaceUiAccess.redirect(this)) return
        val (_, body) = AppDesign.shell(this, 3) { finish() }
        status = AppDesign.text(this, "", 14f, GREEN, true).apply {
            gravity = Gravity.CENTER
            setOnClickListener { startActivity(Intent(this@RaceSelectionActivity, SafetySetupActivity::class.java)) }
        }
        body.addView(status)

        body.addView(AppDesign.text(this, "ELEGÍ TU CARRERA", 32f, INK, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(6)) })
        body.addView(AppDesign.text(this, "Tocá el logo para entrar directamente al navegador.", 15f, MUTED).apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(20)) })

        racesBody = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(racesBody, LinearLayout.LayoutParams(-1, -2))

        InstallationRegistry.start(this)
        renderRaces()
    }

    private fun renderRaces() {
        // Each card is rebuilt from scratch, so logos and download labels reflect the store's
        // current state.
        racesBody.removeAllViews()
        // With no races the notice is shown and the loop below adds nothing.
        if (BundledRaces.all.isEmpty()) {
            racesBody.addView(AppDesign.text(this, "La organización todavía no publicó eventos.", 16f, MUTED))
        }
        // Pairs races into rows, so five races give rows of 2, 2 and 1 cards.
        for (row in BundledRaces.all.chunked(2)) {
            val line = LinearLayout(this)
            for (event in row) {
                val card = AppDesign.card(this).apply {
                    if (!AppDesign.landscape(this@RaceSelectionActivity)) setPadding(dp(10), dp(12), dp(10), dp(12))
                    isClickable = true
                    isFocusable = true
                    contentDescription = "${event.name}. Entrar al navegador"
                }
                // The button's click handler is built before the button exists, so it reads this
                // variable, which is filled in just below.
                var enterButton: Button? = null
                // A logo gives an image 172 dp tall in landscape or 126 dp otherwise. Without one,
                // the race name fills a 126 dp block instead.
                RemoteRaceStore.logo(this, event)?.let { logo ->
                    card.addView(
                        ImageView(this).apply {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            contentDescription = "Logo ${event.name}"
                            setImageBitmap(logo)
                            setOnClickListener { card.performClick() }
                        },
                        LinearLayout.LayoutParams(-1, dp(if (AppDesign.landscape(this)) 172 else 126)),
                    )
                } ?: card.addView(
                    AppDesign.text(this, event.name, 22f, INK, true).apply { gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(-1, dp(126)),
                )
                card.addView(AppDesign.text(this, event.name, 16f, INK, true).apply { gravity = Gravity.CENTER })
                card.addView(AppDesign.text(this, event.location, 12f, MUTED).apply { gravity = Gravity.CENTER; minHeight = dp(56) })
                val downloaded = RemoteRaceStore.downloaded(this, event)
                card.addView(AppDesign.text(this, if (downloaded) "✓  Recorrido disponible sin señal" else "↓  Descargar antes de salir", 11f, if (downloaded) GREEN else MUTED, true).apply { gravity = Gravity.CENTER })
                val enter = AppDesign.button(this, if (downloaded) "ENTRAR  →" else "DESCARGAR Y ENTRAR  →") {
                    openRaceCard(enterButton!!, this, event)
                }
                enter.textSize = 12f
                enterButton = enter
                // Tapping the card goes through the same button, so the button shows the download
                // state either way, and a tap while it is disabled does nothing.
                card.setOnClickListener { if (enter.isEnabled) openRaceCard(enter, this, event) }
                card.addView(enter, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(14) })
                line.addView(card, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(5), 0, dp(5), dp(12)) })
            }
            // A lone last card gets an empty weighted spacer, so it keeps half the row width
            // instead of stretching across it.
            if (row.size == 1) {
                line.addView(LinearLayout(this), LinearLayout.LayoutParams(0, 1, 1f))
            }
            racesBody.addView(line)
        }
    }

    private fun openRaceCard(enter: Button, activity: RaceSelectionActivity, event: BundledRace) {
        // Disabling the button blocks repeat taps from it or the card until the download callback
        // runs.
        enter.isEnabled = false
        enter.text = "DESCARGANDO…"
        RemoteRaceStore.download(activity, event) { error ->
            if (!isDestroyed && !isFinishing) {
                enter.isEnabled = true
                enter.text = "ENTRAR  →"
                // A null error means the download succeeded. Otherwise the error text is shown and
                // the re-enabled button allows a retry.
                if (error == null) SafetyAccess.openRace(activity, event.id) else Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (RaceUiAccess.redirect(this)) return
        handler.post(ticker)
    }

    /**
     * Stops the ticker so it no longer polls while paused. onResume posts it again.
     */
    override fun onPause() { handler.removeCallbacks(ticker); super.onPause() }

    private fun dp(value: Int) = AppDesign.dp(this, value)
}
