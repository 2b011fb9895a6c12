/*
 * Restores saved remote races and installs profile removal once per process, before any activity
 * starts.
 */
package com.jalsano.app

import android.app.Application

class BajaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RemoteRaceStore.restore(this)
        ProfileRemoval.install(this)
    }
}
