/*
 * Holds a race category, and limitLabel shows its km/h limit or says there is none.
 */
package com.jalsano.app

data class PilotCategory(
    val id: String,
    val group: String,
    val label: String,
    val limitKmh: Int?,
) {
    val limitLabel: String
        get() = limitKmh?.let { "Límite: $it km/h" } ?: "Sin límite de categoría"
}
