package com.lantetor.navexplorerlibrary

import android.app.Application

/** Hands each uncaught throwable on to the handler that was in place before the app's. */
class AppExceptionHandler(private val previous: Thread.UncaughtExceptionHandler, app: Application) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) = previous.uncaughtException(t, e)
}
