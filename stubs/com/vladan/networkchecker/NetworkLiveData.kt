// Stand-in for the network checker library's NetworkLiveData, written for this project: the one
// LiveData that InternetManager's network callback posts the connected / not connected state to.
package com.vladan.networkchecker

import androidx.lifecycle.LiveData

class NetworkLiveData private constructor() : LiveData<NetworkState>() {

    /**
     * Posts the new state; the network callback runs off the main thread.
     */
    internal fun update(connected: Boolean) {
        postValue(NetworkState(connected))
    }

    companion object {
        private val instance = NetworkLiveData()

        fun get(): NetworkLiveData = instance
    }
}
