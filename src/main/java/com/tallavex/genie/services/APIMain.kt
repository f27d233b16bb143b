/*
 * Application subclass that, at process start, forces light mode, starts Firebase with FCM
 * auto-init when it can, and builds the Retrofit service objects other code reads through the
 * companion instance. Two HTTP clients come from one base. The plain client has logging and
 * timeouts and backs only the AuthServices used for token refresh. The main client adds header
 * injection, expired-token retry and an authenticator, and all three need that refresh service.
 * The service fields are usable only after onCreate finishes.
 */
package com.tallavex.genie.services

import android.app.Application
import android.util.Log

import com.tallavex.genie.helpers.Preferences

import androidx.appcompat.app.AppCompatDelegate

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class APIMain : Application() {

    companion object {
        lateinit var instance: APIMain
            private set

        /** Safe require untuk kode lain (opsional) */
        fun require(): APIMain {
            // check throws IllegalStateException when onCreate has not yet assigned instance, for
            // example on an object built with APIMain() directly.
            check(::instance.isInitialized) {
                "APIMain belum diinisialisasi. Pastikan android:name='.services.APIMain' sudah ada di AndroidManifest dan jangan panggil APIMain() secara langsung."
            }
            return instance
        }
    }

    lateinit var accountServices: AuthServices
    lateinit var generalServices: GeneralServices
    lateinit var reaksiServices: ReaksiServices
    lateinit var selectionServices: SelectionServices
    lateinit var actionServices: ActionServices

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO) // Force Light Mode
        // Assigned early, but the lateinit service fields are set only at the end of onCreate, so
        // reading them through instance before then throws.
        instance = this

        // Init Firebase sekali
        val initApp = try { FirebaseApp.initializeApp(this) } catch (_: Throwable) { null }
        if (initApp == null) {
            Log.e("FirebaseInit", "FirebaseApp.initializeApp() returned NULL. App lanjut tanpa Firebase.")
        } else {
            try {
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                Log.d("FirebaseInit", "Firebase ready, FCM autoInit enabled")
            } catch (e: Throwable) {
                Log.e("FirebaseInit", "FCM init failed: ${e.message}", e)
            }
        }

        Log.d("APIMain", "onCreate() called, initializing Retrofit...")

        val tokenRepo = TokenRepository(this)

        // The FLAG_DEBUGGABLE bit picks the log level: debuggable builds log full bodies and
        // headers, other builds log nothing.
        val isDebug = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val logging = HttpLoggingInterceptor().apply {
            level = if (isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }

        // OkHttp dasar (logging + timeouts)
        val baseClient = OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(3600, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .callTimeout(3600, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
        // Retrofit untuk refresh
        val retrofitAuth = Retrofit.Builder()
            .baseUrl(Preferences.apiUrl)
            .client(baseClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Built on baseClient, so refresh calls from the interceptor and authenticator get no
        // stored Authorization header and cannot trigger another refresh through them.
        val authServices = retrofitAuth.create(AuthServices::class.java)

        // Client utama: header + retry + authenticator
        val ok = baseClient.newBuilder()
            .addInterceptor(HeaderInterceptor(tokenRepo))
            .addInterceptor(ExpiredRetryInterceptor(tokenRepo, authServices))
            .authenticator(TokenAuthenticator(tokenRepo, authServices))
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(Preferences.apiUrl)
            .client(ok)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Unlike authServices above, accountServices uses the main client, so login and logout
        // pass through header injection and retry.
        accountServices = retrofit.create(AuthServices::class.java)
        generalServices = retrofit.create(GeneralServices::class.java)
        reaksiServices = retrofit.create(ReaksiServices::class.java)
        selectionServices = retrofit.create(SelectionServices::class.java)
        actionServices = retrofit.create(ActionServices::class.java)
    }
}
