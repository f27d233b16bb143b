// Stand-in for the sign-in service (firebase-auth is not served at any version), so the app's logout code runs.
package com.google.firebase.auth

class FirebaseAuth private constructor() {

    /** Nothing to do: there is no sign-in session. */
    fun signOut() {}

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
