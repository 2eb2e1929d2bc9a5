package com.pelvovik.core.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment

abstract class BuiltActivity: SRBaseActivity() {
    companion object{
        const val INSTANCE = "Instance"
        var counter = 0
        val BUILT_ACTIVITY = 1234


        val builders: MutableMap<Int, BuilderFor<*>> = linkedMapOf()

        /**
         * One synchronized entry point for create, retrieve and delete, so counter increments and
         * map edits never interleave. The first non-null argument wins.
         */
        @Synchronized
        private fun createRetrieveDeleteBuilder(
            c: BuilderFor<*>?,
            r: Int?,
            d: BuilderFor<*>?
        ): Pair<Int, BuilderFor<*>?> {
            when {
                c != null -> {
                    // Keys are 0, 1, 2 and so on in launch order and are never reused.
                    val count = counter++
                    builders[count] = c
                    return count to c
                }

                r != null -> {
                    return r to builders[r]
                }

                // Removal compares by equality and rebuilds the map, so every key holding this
                // builder is dropped while insertion order is kept.
                d != null -> {
                    val newBuilders = linkedMapOf<Int, BuilderFor<*>>()
                    builders.forEach { (count, b) -> if (b != d) newBuilders[count] = b }
                    with(builders) {
                        clear()
                        putAll(newBuilders)
                    }
                    return 0 to d
                }
            }
            return 0 to null
        }

    }

    lateinit var superBuilder: BuilderFor<*>

    //the builder is registered under an instance number carried by the intent,
    //and the started activity looks it up again in onCreate
    abstract class BuilderFor<T>(
        val c: Class<*>
    ){
        /**
         * Throws if the fragment is not attached to an activity.
         */
        fun startFrom(fragment: Fragment) = startFrom(fragment.activity!!)

        fun startFrom(activity: Activity){
            val instanceInt = createRetrieveDeleteBuilder(this, null, null).first
            val newIntent = Intent(activity, c).putExtra(INSTANCE, instanceInt)

            if (Build.VERSION.SDK_INT >= 29) {
                activity.startActivityForResult(newIntent, BUILT_ACTIVITY, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle())
            } else {
                activity.startActivityForResult(newIntent, BUILT_ACTIVITY)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val instance = intent?.getIntExtra(INSTANCE, -1)
        log("Building from BuilderFor $instance.")

        // A missing extra yields -1, which is never a key because keys start at 0. When the map
        // has no entry (for example after process death empties the static map), a no-arg nested
        // class whose name ends in "$Builder" is instantiated instead.
        superBuilder =
            //normal behaviour: fetch the builder from the map
            createRetrieveDeleteBuilder(null, instance, null).second

            //if it isn't there, go back for the blank Builder within the BuiltActivity subclass
                ?: javaClass
                    .classes
                    .firstOrNull { it.name.endsWith("\$Builder") }
                    ?.getConstructor()
                    ?.newInstance() as? BuilderFor<*>

            //if that's null, exception
            ?: throw Exception("Could not find builder for counter value $instance.")
    }


    override fun onDestroy() {
        // Only a finishing activity launched with an instance number releases its builder; an
        // OS-destroyed one keeps it so recreation can find it again.
        if (isFinishing && intent?.getIntExtra(INSTANCE, -1) != -1){
            //this is just to remove the instance pointer from the map, rather than actually retrieve it
            createRetrieveDeleteBuilder(null, null, superBuilder)
            log("Builder released. Now have ${builders.size} builders retained.")
        }
        else log("Destroyed by OS. Keeping builder.")

        super.onDestroy()
    }


}
