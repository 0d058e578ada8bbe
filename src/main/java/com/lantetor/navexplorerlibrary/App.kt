/*
 * Keeps the running Application in a static field so code without a Context can reach the
 * application context. On creation, installs an uncaught exception handler that wraps the previous
 * default handler in AppExceptionHandler.
 */
package com.lantetor.navexplorerlibrary

import android.app.Application
import android.content.Context

class App : Application() {

    companion object {
        private var mInstance: App? = null

        @JvmStatic
        fun getAppContext(): Context {
            // Throws NullPointerException if called before onCreate has set mInstance.
            return mInstance!!.applicationContext
        }

        @get:JvmName("appContext")
        val appContext: Context get() = getAppContext()
    }

    override fun onCreate() {
        super.onCreate()

        mInstance = this

        setupCrashHandler()
    }

    private fun setupCrashHandler() {
        val defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // uncaught exceptions are ignored when there is no previous handler
        }

        if (defaultCrashHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(AppExceptionHandler(defaultCrashHandler, this))
        }
    }

}
