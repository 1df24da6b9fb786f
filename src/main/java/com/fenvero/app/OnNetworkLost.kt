package com.fenvero.app

import android.net.Network

/**
 * Only losing the current route matters; other networks dropping out are ignored.
 */
internal fun TranslatorViewModel.onNetworkLost(network: Network) {
        if (currentNetwork != network) return
        networkRouteChanged(null)
    }
