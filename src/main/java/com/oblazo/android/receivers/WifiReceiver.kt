/*
 * Listens for Wi-Fi broadcasts, takes the WifiManager from the application context on each one,
 * and branches on whether the intent reports updated scan results.
 */
package com.oblazo.android.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager

class WifiReceiver : BroadcastReceiver() {

    /**
     * This is reassigned on every onReceive, so it always holds the manager from the latest
     * broadcast.
     */
    private var wifiManager: WifiManager? = null

    private fun requestScanResults() {
        wifiManager?.scanResults
    }

    private fun onScanResultsUpdated() {
        wifiManager?.scanResults
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        wifiManager = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A null intent gives null here. Comparing with true below sends both null and false down
        // the requestScanResults branch.
        val updated = intent?.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
        if (updated == true) {
            onScanResultsUpdated()
        } else {
            requestScanResults()
        }
    }
}
