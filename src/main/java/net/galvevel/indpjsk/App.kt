/*
 * Saves the application context at startup; reading appContext before onCreate runs throws.
 */
package net.galvevel.indpjsk

import android.app.Application
import android.content.Context

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        lateinit var appContext: Context
            private set
    }
}
