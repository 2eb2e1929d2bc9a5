/*
 * Hosts a single fragment passed in through its Builder. with() starts the activity only when the
 * given Activity is non-null. onCreate puts the fragment into the frame layout, and onResume shows
 * the fragment's backButton and wires it to the back action.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.os.Bundle
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.visibleOrGone

class Fragtivity : BuiltActivity() {

    class Builder(val fragment: Fragment): BuilderFor<Fragtivity>(Fragtivity::class.java)

    companion object {
        fun with(activity: Activity?, fragment: Fragment) =
            activity?.let {
                Builder(fragment).startFrom(it)
            }
    }

    private lateinit var fragment: Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)

        // The cast assumes the activity was started with this Builder. Any other builder type
        // throws here.
        fragment = (superBuilder as Builder).fragment

        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment).commit()
    }

    override fun onResume() {
        super.onResume()

        fragment.view?.findViewById<ImageButton>(R.id.backButton)?.let {
            it.visibleOrGone(true)
            it.setOnClickListener {
                onBackPressed()
            }
        }
    }
}
