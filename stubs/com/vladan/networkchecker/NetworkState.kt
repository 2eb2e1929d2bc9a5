// Stand-in for the network checker library's network state, written for this project: the value
// NetworkLiveData holds, connected or not.
package com.vladan.networkchecker

class NetworkState(private val connected: Boolean) {
    fun isConnected(): Boolean = connected
}
