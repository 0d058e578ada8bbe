/*
 * Answers two connectivity questions by querying the system ConnectivityManager through
 * App.appContext.
 */
package com.lantetor.navexplorerlibrary

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

object NetworkHelper {
    /**
     * On API 23 and later, any active network with capabilities gives true, even at zero
     * bandwidth. No network or no capabilities yields -1 and false. Older versions always report
     * true.
     */
    fun hasActiveNetwork(): Boolean {
        val cm: ConnectivityManager = App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val speed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.activeNetwork?.let { network ->
                cm.getNetworkCapabilities(network)?.linkDownstreamBandwidthKbps
            } ?: -1


        } else {
            1
        }
        return speed >= 0

    }

    fun isNetworkMetered(): Boolean {
        val cm: ConnectivityManager = App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.isActiveNetworkMetered
    }
}
