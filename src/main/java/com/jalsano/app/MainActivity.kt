/*
 * Shows the pilot's home card, or sends the pilot to the data screen while the "configured" flag
 * is unset. The four buttons open race selection, the data screen, a document picker for import,
 * or a create-document picker for GPX export. Both pickers answer through onActivityResult under
 * their request codes. There the chosen file is either imported and the navigator opened, or the
 * latest track session is written to it.
 */
package com.jalsano.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.LinearLayout
import android.widget.Toast

/**
 * The launcher: the pilot data screen until the data is saved, else the main screen.
 */
class MainActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val prefs = getSharedPreferences("baja_argentina", MODE_PRIVATE)
        if (!prefs.getBoolean("configured", false)) {
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing here keeps this screen off the back stack under the data screen.
            finish()
            return
        }
        val (_, body) = AppDesign.shell(this, 1)
        val card = AppDesign.card(this)
        AppDesign.title(this, card, prefs.getString("name", "").orEmpty(), "Dorsal ${prefs.getString("number", "")}")
        // The limit line appears only when a category is selected.
        PilotCategories.selected(this)?.let { card.addView(AppDesign.text(this, it.limitLabel, 15f, AppDesign.INK, true)) }
        listOf(
            "ELEGIR CARRERA" to { startActivity(Intent(this, RaceSelectionActivity::class.java)) },
            "MIS DATOS" to { startActivity(Intent(this, LoginActivity::class.java)) },
            "IMPORTAR TRACK" to {
                // The MIME list narrows the picker, and the IMPORT code routes its answer to
                // onActivityResult.
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/gpx+xml", "application/vnd.google-earth.kml+xml", "application/zip", "application/octet-stream", "text/xml")), IMPORT)
            },
            "EXPORTAR TRACK" to {
                val vehicle = PilotRegistration.vehicleId(this)
                // Checked before the picker opens, so no empty file gets created. The store is
                // closed by use.
                if (LocalTrackStore(this).use { it.latestSession(vehicle) } == null) toast("Todavía no hay puntos de track registrados.")
                else startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/gpx+xml").putExtra(Intent.EXTRA_TITLE, "track-$vehicle.gpx"), EXPORT)
            },
        ).forEach { (label, action) ->
            card.addView(AppDesign.button(this, label, action), LinearLayout.LayoutParams(-1, AppDesign.dp(this, 52)).apply { topMargin = AppDesign.dp(this@MainActivity, 12) })
        }
        body.addView(card)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a missing uri ends here without any message.
        val uri = data?.data ?: return
        if (resultCode != RESULT_OK) return
        try {
            if (requestCode == IMPORT) {
                // The zip choice rests on the display name: "etapa1.ZIP" counts as zip,
                // "track.gpx" does not.
                NavigationStore.import(this, uri, zip = displayName(uri).endsWith(".zip", ignoreCase = true))
                startActivity(Intent(this, NavigatorActivity::class.java))
            } else if (requestCode == EXPORT) {
                val vehicle = PilotRegistration.vehicleId(this)
                LocalTrackStore(this).use { store ->
                    val session = store.latestSession(vehicle) ?: return toast("Todavía no hay puntos de track registrados.")
                    store.exportGpx(vehicle, session, contentResolver.openOutputStream(uri) ?: error("No se pudo abrir el archivo"))
                }
                toast("Track exportado.")
            }
        } catch (e: Exception) {
            // Any import or export error reaches the pilot as its own message.
            toast(e.message ?: "No se pudo procesar el archivo")
        }
    }

    private fun displayName(uri: Uri): String =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty()

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private companion object {
        const val IMPORT = 2001
        const val EXPORT = 2002
    }
}
