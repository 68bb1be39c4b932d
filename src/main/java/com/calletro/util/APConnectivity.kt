/*
 * Answers whether the device is online by asking the system ConnectivityManager. No active
 * network, or one that is not connected, gives false.
 */
package com.calletro.util

import android.content.Context
import android.net.ConnectivityManager

object APConnectivity {

    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }
}
