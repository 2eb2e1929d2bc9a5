// The views of list_item_personnel_dashboard.xml, read from a row or dialog view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.list_item_personnel_dashboard.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.view.PersonnelStatusIndicator

val View.iv_roll: ImageView get() = findViewById(R.id.iv_roll)
/**
 * PersonnelStatusIndicator is this app's own view class. The snake_case property names are the id
 * names as they stand, and each read repeats the search from the receiver.
 */
val View.personnel_dashboard: PersonnelStatusIndicator get() = findViewById(R.id.personnel_dashboard)
val View.tv_count: TextView get() = findViewById(R.id.tv_count)
val View.tv_role: TextView get() = findViewById(R.id.tv_role)
