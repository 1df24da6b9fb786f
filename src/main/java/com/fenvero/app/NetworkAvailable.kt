package com.fenvero.app

import android.net.Network

private fun TranslatorViewModel.networkAvailable(network: Network) {
    // A newly available network is treated as a route change.
    networkRouteChanged(network)
}
