/*
 * Places pins on an image and returns them to the caller as task items. Settings arrive through a
 * Builder read from superBuilder; the fragment's save action overwrites builder.tasks, and the
 * back button later passes them to onSuccess.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.PinDrawFragment
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.TaskItem

class PickMarkerPinActivity : BuiltActivity() {
    class Builder: BuilderFor<PickMarkerPinActivity>(PickMarkerPinActivity::class.java) {
        var title: String? = null
        var url: String? = null
        var draw = false
        var tasks: List<TaskItem> = emptyList()
        var shape: String = "marker"
        var locations: List<Point> = emptyList()
        var onSuccess: (List<TaskItem>) -> Unit = {}
    }

    private lateinit var builder: Builder
    private lateinit var pinDrawFragment: PinDrawFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_marker_pin)

        // This listener stays only when url is null, because onCreate then returns at setImage
        // before the replacement below, so back just closes the screen without calling onSuccess.
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        builder = superBuilder as Builder
        findViewById<TextView>(R.id.titleTextView).text = builder.title
        pinDrawFragment = supportFragmentManager.findFragmentById(R.id.pinDrawFragment) as PinDrawFragment
        pinDrawFragment.setImage(builder.url ?: return)
        pinDrawFragment.setShape(builder.shape)
        pinDrawFragment.setLocations(builder.locations)
        // Each save replaces tasks entirely, mapping a point's longitude to surfaceU and its
        // latitude to surfaceV.
        pinDrawFragment.saveAction = {
            builder.tasks = it.map { TaskItem(surfaceU = it.longitude, surfaceV = it.latitude) }
        }
        // Leaving the screen hands the picked pins back to the caller
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
            // If no save happened, onSuccess gets whatever tasks the caller set, an empty list by
            // default.
            builder.onSuccess(builder.tasks)
        }
    }
}
