/*
 * Default hooks that let an implementing class subscribe to DebugActivity and log or toast under a
 * command name derived from its class name; debugProcess returns "-" unless overridden.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.activity.DebugActivity
import java.io.IOException
import java.util.Locale

interface Debuggable {

    /**
     * Every "Manager" is removed before lowercasing, so LocationManager yields "location".
     */
    fun debugCommand() = className().replace("Manager", "").lowercase(Locale.US)

    fun debugHelp() = "${className()} → ${debugCommand()}"

    @Throws(IOException::class)
    fun debugProcess(command: List<String>, value: Int): Any? {
        return "-"
    }

    fun debugSubscribe() {
        DebugActivity.subscribe(this)
    }

    fun debugToast(string: String) {
        DebugActivity.whenEnabled {
            // A toast is shown only when a key such as "debug.toasting.location" is set to "1" and
            // debugging is enabled.
            if (DebugActivity.peek("debug.toasting.${debugCommand()}") == "1") {
                DebugActivity.toast(string)
            }
        }
    }

    fun debugUnsubscribe() {
        DebugActivity.unsubscribe(this)
    }

    fun log(string: String) {
        DebugActivity.log(debugCommand(), string)
    }

    private fun className(): String {
        return this::class.simpleName ?: ""
    }

}
