// Stand-in for the network checker library's InternetManager, written for this project: it
// registers a ConnectivityManager network callback that feeds NetworkLiveData.
package com.vladan.networkchecker

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class InternetManager private constructor(private val context: Context) {

    /**
     * Networks that offer internet access right now; connected while any is left.
     */
    private val networks = mutableSetOf<Network>()

    /**
     * Starts following the networks with internet access and posts each change to NetworkLiveData.
     */
    fun registerInternetMonitor() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        connectivityManager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networks.add(network)
                NetworkLiveData.get().update(networks.isNotEmpty())
            }

            override fun onLost(network: Network) {
                networks.remove(network)
                NetworkLiveData.get().update(networks.isNotEmpty())
            }
        })
    }

    companion object {
        private var instance: InternetManager? = null

        fun getInternetManager(context: Context): InternetManager =
            instance ?: InternetManager(context.applicationContext).also { instance = it }
    }
}
