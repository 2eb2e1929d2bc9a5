/*
 * Base for dialogs shown through a DialogArtist: it inflates the layout, wires views by tag
 * (closeButton closes, expandCollapseButton toggles collapsed, collapsedOnly, expandedOnly and
 * progressView groups are shown or hidden) and offers lookup, string and formatting helpers.
 * Subclasses set closeAction in their own init, which runs after this one, and close() hides
 * through the artist before calling it.
 */
package com.pelvovik.core.android.dialogs

import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.util.calculateDistanceInMeters
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.getDistanceString
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.join
import com.pelvovik.core.android.util.visibleOrGone
import kotlin.math.ceil

open class DialogBase(val dialogArtist: DialogArtist, val layout: Int) {
	val context = dialogArtist.activity
	val view = dialogArtist.inflate(layout)
	
	/**
	 * These groups are collected once at construction, while setCloseable queries its tag again on
	 * each call.
	 */
	private val collapsedOnlyViews = view.childrenWithTag("collapsedOnly")
	private val expandedOnlyViews = view.childrenWithTag("expandedOnly")
	private val progressViews = view.childrenWithTag("progressView")
	
	fun setCloseable(how: Boolean) { view.childrenWithTag("closeButton").forEach { it.visibleOrGone(how) } }
	
	var showAction: () -> Unit = {}
	
	fun show() = dialogArtist.show(this)
	fun close() {
		dialogArtist.hide()
		closeAction?.invoke(this)
	}
	
	var closeAction: ((DialogBase) -> Unit)? = null
	
	var expandCollapseAction: ((DialogBase) -> Unit)? = null
	
	var collapsed = true
		set(how) {
			field = how
			for (imageView in view.childrenWithTag("expandCollapseButton").mapNotNull { it as? ImageView })
				imageView.setImageResource(if (collapsed) R.drawable.ic_icon_expand else R.drawable.ic_icon_collapse)
			collapsedOnlyViews.forEach { it.visibleOrGone(collapsed) }
			expandedOnlyViews.forEach { it.visibleOrGone(!collapsed) }
			expandCollapseAction?.invoke(this)
		}
	
	init {
		view.childrenWithTag("closeButton").forEach { it.setOnClickListener { close() } }
		view.childrenWithTag("expandCollapseButton").forEach { it.setOnClickListener { collapsed = !collapsed } }
		
		// Only expanded views are hidden here and the collapsed setter is not run, so the icon and
		// collapsedOnly views keep their layout defaults until the first toggle.
		expandedOnlyViews.forEach { it.visibleOrGone(false) }
	}
	
	fun findTextView(resource: Int): TextView = view.findViewById(resource)
	fun findImageView(resource: Int): ImageView = view.findViewById(resource)
	fun findImageButton(resource: Int): ImageButton = view.findViewById(resource)
	fun findButton(resource: Int): Button = view.findViewById(resource)
	fun commaJoin(list: List<*>?) =
		if (list.isNullOrEmpty()) "-"
		else list.mapNotNull { it.toString() }.join(", ")
	
	fun distanceBetween(p1: Point?, p2: Point?): String? =
		if (p1 != null && p2 != null)
			getDistanceString(calculateDistanceInMeters(p1.toLatLng(), p2.toLatLng()))
		else null
	
	fun getString(resId: Int): String = context.getString(resId)
	fun getString(resId: Int, vararg formatArgs: Any?): String = context.getString(resId, *formatArgs)
	fun glideBind(views: List<ImageView>, url: String?) {
		for (view in views)
			glideBind(view, url)
	}
	
	/**
	 * A null url returns early, leaving the image as it was instead of showing the placeholder.
	 */
	fun glideBind(imageView: ImageView, url: String?, placeholder: Int = R.drawable.placeholder_user) {
		if (url == null)
			return
		
		imageView.glideBind(url, dialogArtist.activity, placeholder)
	}
	fun showProgress(how: Boolean) {
		for (v in progressViews)
			v.visibleOrGone(how)
	}
	
	/**
	 * Divides by 1000.0, so 1500 gives "1.5km" and 1000 gives "1.0km"; null gives "-km".
	 */
	fun humanDistance(metres: Int?) =
		if (metres == null) "-km"
		else "${metres/1000.0}km"
	
	/**
	 * ceil rounds partial minutes up and returns a Double, so 90 seconds gives ceil(1.5), shown as
	 * "2.0min".
	 */
	fun humanDuration(seconds: Int?) =
		if (seconds == null) "-min"
		else "${ceil(seconds/60.0)}min"
}
