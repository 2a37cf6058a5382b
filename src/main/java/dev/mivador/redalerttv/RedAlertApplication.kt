/*
 * Initializes Firebase when the process starts, before any activity or service uses it.
 */
package dev.mivador.redalerttv

import android.app.Application

import com.google.firebase.FirebaseApp

class RedAlertApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Initialize Firebase
        FirebaseApp.initializeApp(this)
    }
}
