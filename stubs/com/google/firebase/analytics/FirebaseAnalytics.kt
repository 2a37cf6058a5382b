/*
 * Stand-in for Google Analytics for Firebase, which no registry here serves. It keeps the calls
 * the app makes and writes the user id and each event, with its parameters, to the log.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun setUserId(id: String?) {
        Log.i(TAG, "setUserId $id")
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "logEvent $name $params")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
