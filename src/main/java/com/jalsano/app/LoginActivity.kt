/*
 * Builds the pilot-data form that comes before navigation. On create it first signs out any
 * non-anonymous session, then lays out a numbered step guide and a card with name, bib number,
 * category and phone fields. The fields are prefilled from the "baja_argentina" preferences only
 * while "rememberData" is set. The advance button checks the fields in a fixed order and stops at
 * the first failure. On success it saves the values to the same preferences, resets the speed
 * recording session, publishes the installation registry and opens SafetySetupActivity.
 */
package com.jalsano.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner

class LoginActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val prefs = getSharedPreferences("baja_argentina", MODE_PRIVATE)
        // A non-anonymous session is signed out and its registration dropped;
        // the pilot's saved form data is kept.
        val currentUser = BajaFirebase.auth.currentUser
        // Anonymous sessions are left untouched. Before signing out, the tracker service is
        // stopped and pending database writes are purged.
        if (currentUser != null && !currentUser.isAnonymous) {
            stopService(Intent(this, TrackerService::class.java))
            BajaFirebase.database.purgeOutstandingWrites()
            BajaFirebase.auth.signOut()
            prefs.edit().remove("registeredUid").remove("registeredNumber").remove("safetyConsent").apply()
        }
        InstallationRegistry.start(this)
        val (_, root) = AppDesign.shell(this, 1)
        val body = LinearLayout(this).apply { orientation = if (AppDesign.landscape(this@LoginActivity)) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }
        val guidance = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, dp(24), dp(18))
            AppDesign.title(this@LoginActivity, this, "PREPARÁ TU\nNAVEGACIÓN")
            // Only the first step is drawn in red and bold, marking the current step; the rest are
            // muted.
            listOf("Datos del piloto", "Safety y permisos", "Elegir carrera", "Navegador").forEachIndexed { index, label ->
                addView(AppDesign.text(this@LoginActivity, "${index + 1}   $label", 18f,
                    if (index == 0) AppDesign.RED else AppDesign.MUTED, index == 0),
                    LinearLayout.LayoutParams(-1, dp(40)))
            }
        }
        val card = AppDesign.card(this)
        AppDesign.title(this, card, "Datos del piloto", "Completá tus datos para continuar.")
        // The same "profileDeleted" flag later makes a successful submit set
        // "profileReentryRequested".
        if (prefs.getBoolean("profileDeleted", false)) {
            card.addView(AppDesign.text(
                this,
                ProfileRemoval.MESSAGE,
                15f,
                AppDesign.RED,
                true
            ).apply { setPadding(0, dp(8), 0, dp(12)) })
        }
        // A missing key counts as remembering, so a first launch still reads stored values, which
        // are normally absent.
        val remember = prefs.getBoolean("rememberData", true)
        // Returns an empty string both when remembering is off and when the key is missing, so
        // fields never start with null.
        fun prior(key: String) = if (remember) prefs.getString(key, "").orEmpty() else ""
        val competitor = AppDesign.field(this, card, "Nombre y apellido", prior("name"), 1101, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val number = AppDesign.field(this, card, "Número de competidor / dorsal", prior("number"), 1102, InputType.TYPE_CLASS_NUMBER)
        val contact = LinearLayout(this).apply { orientation = if (AppDesign.landscape(this@LoginActivity)) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }
        val categoryColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(AppDesign.text(this@LoginActivity, "Categoría", 13f, AppDesign.MUTED, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12); bottomMargin = dp(4) })
        }
        val categories = PilotCategories.all(this)
        val categoryLabels = listOf("Elegir categoría") + categories.map { "${it.group} · ${it.label}" }
        val categoryValue = prior("category")
        // Spinner position 0 is the placeholder, so a category's position is its list index plus
        // one. A stored label that matches no category gives -1 + 1 = 0, which selects the
        // placeholder. For example, a label equal to the third category's label selects position
        // 3.
        val selectedCategoryIndex = categories.indexOfFirst { it.label == categoryValue } + 1
        val categorySpinner = Spinner(this).apply {
            id = 1103
            adapter = ArrayAdapter(this@LoginActivity, android.R.layout.simple_spinner_dropdown_item, categoryLabels)
            setSelection(selectedCategoryIndex.coerceAtLeast(0))
            background = AppDesign.rounded(this@LoginActivity, Color.rgb(249, 250, 251), 5)
        }
        categoryColumn.addView(categorySpinner, LinearLayout.LayoutParams(-1, dp(48)))
        val categoryLimit = AppDesign.text(this, "Elegí la categoría para ver su límite", 13f, AppDesign.INK, true)
        categoryColumn.addView(categoryLimit)
        categorySpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // Position 0 maps to index -1, where getOrNull returns null, so the prompt text
                // comes back.
                categoryLimit.text = categories.getOrNull(position - 1)?.limitLabel ?: "Elegí la categoría para ver su límite"
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
        val phoneColumn = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val phone = AppDesign.field(this, phoneColumn, "Teléfono de contacto", prior("phone"), 1104, InputType.TYPE_CLASS_PHONE)
        if (AppDesign.landscape(this)) {
            contact.addView(categoryColumn, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(10) })
            contact.addView(phoneColumn, LinearLayout.LayoutParams(0, -2, 1f))
        } else {
            contact.addView(categoryColumn, LinearLayout.LayoutParams(-1, -2))
            contact.addView(phoneColumn, LinearLayout.LayoutParams(-1, -2))
        }
        card.addView(contact)
        val rememberCheck = CheckBox(this).apply {
            id = 1105
            text = "Recordar mis datos en este teléfono"
            setTextColor(AppDesign.INK)
            textSize = 14f
            isChecked = remember
        }
        card.addView(rememberCheck, LinearLayout.LayoutParams(-1, dp(48)))
        card.addView(AppDesign.button(this, "AVANZAR  →") {
            val numberValue = number.text.toString().trim()
            val competitorValue = competitor.text.toString().trim()
            val phoneValue = phone.text.toString().trim()

            // Checks run as number, name, phone, then category. Each failure marks its field or
            // shows a toast and returns before anything is saved.
            if (!PilotRegistration.validNumber(numberValue)) {
                number.error = "Ingresá un dorsal de 1 a 6 cifras"
                return@button
            }

            if (competitorValue.isBlank() || competitorValue.length > 100) {
                competitor.error = "Ingresá el nombre (hasta 100 caracteres)"
                return@button
            }

            // The phone is checked only for length, so an empty phone passes.
            if (phoneValue.length > 40) {
                phone.error = "Revisá el teléfono"
                return@button
            }

            if (categorySpinner.selectedItemPosition == 0) {
                android.widget.Toast.makeText(this, "Elegí tu categoría", android.widget.Toast.LENGTH_SHORT).show()
                return@button
            }

            // Position 0 was rejected above, so subtracting one always gives a valid index.
            val selectedCategory = categories[categorySpinner.selectedItemPosition - 1]
            if (prefs.getBoolean("profileDeleted", false)) prefs.edit().putBoolean("profileReentryRequested", true).apply()
            PilotRegistration.prepareNumber(this, numberValue)
            // Starts a new recording session because the pilot data changed.
            SpeedRecording.get(this).resetSession("CAMBIO_DE_DATOS")
            // Both label and id are stored, but the next launch matches the spinner on the label
            // only. Values are written even when the box is unchecked; "rememberData" being false
            // just stops them from prefilling next time.
            prefs.edit()
                .putString("number", numberValue)
                .putString("name", competitorValue)
                .putString("category", selectedCategory.label)
                .putString("categoryId", selectedCategory.id)
                .putString("phone", phoneValue)
                .putBoolean("rememberData", rememberCheck.isChecked)
                .putBoolean("configured", true)
                .apply()
            InstallationRegistry.publish()
            startActivity(Intent(this, SafetySetupActivity::class.java))
        }, LinearLayout.LayoutParams(-1, dp(52)))
        card.addView(AppDesign.text(this, "Próximo paso: Safety y permisos", 12f, AppDesign.MUTED).apply {
            gravity = android.view.Gravity.CENTER
            setPadding(0, dp(12), 0, 0)
        })

        if (AppDesign.landscape(this)) {
            // The weights .8 and 1.2 split the width 40% for the guide and 60% for the card.
            body.addView(guidance, LinearLayout.LayoutParams(0, -2, .8f))
            body.addView(card, LinearLayout.LayoutParams(0, -2, 1.2f))
        } else {
            body.addView(guidance)
            body.addView(card)
        }
        root.addView(body)
    }

    /**
     * Converts a dp value through AppDesign for the layout sizes and padding used above.
     */
    private fun dp(value: Int) = AppDesign.dp(this, value)
}
