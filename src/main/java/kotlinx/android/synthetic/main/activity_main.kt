// The views of activity_main.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelvovik.core.android.R

val Activity.bottomNavigationView: BottomNavigationView get() = findViewById(R.id.bottomNavigationView)
/**
 * The androidx ViewPager2, not the older ViewPager; the layout must use that class or the cast
 * fails on access.
 */
val Activity.viewPager: ViewPager2 get() = findViewById(R.id.viewPager)
