/*
 * Access gate that never restricts anything: redirect and restricted both always return false.
 */
package com.jalsano.app

import android.app.Activity
import android.content.Context

object RaceUiAccess {
    const val MESSAGE =
        "Todas las categorías tienen acceso a carreras, mapas, tracks, waypoints y viñetas."

    fun redirect(activity: Activity): Boolean = false

    fun restricted(context: Context): Boolean = false
}
