/*
 * Fills the asset dialog from an Asset: a category-and-name title, a status subtitle with an
 * optional handover notice, an image loaded through the base class, and a button that closes the
 * dialog and opens the asset's screen, while setTitle and setMessage fill the heading and message
 * on their own.
 */
package com.pelvovik.core.android.dialogs

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.AssetActivity
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.extensions.categoryStringResource
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.visibleOrGone

class DialogAsset(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_asset){
	fun setAsset(asset: Asset) {
		val instance = BaseApplication.instance
		val assetCategory = getString(asset.categoryStringResource())
		val assetName = asset.name ?: ""
		
		val handoverLabel = getString(asset.statusStringResource())
		
		/// Handover required label.
		val deploying = asset.currentStatus == Asset.Status.DEPLOYING
		// The notice shows only when the asset's type requires handover and the asset is
		// DEPLOYING; a missing type counts as not required, and otherwise the subtitle gets an
		// empty second argument.
		val handoverRequired = (asset.type?.handoverRequired ?: false) && deploying
		val handoverText =
			if (handoverRequired)
				getString(R.string.handover_required_label)
			else
				""
		
		view.findViewById<TextView>(R.id.titleTextView).text = instance.getString(R.string.colon_seperated_values_label, assetCategory, assetName)
		view.findViewById<TextView>(R.id.subtitleTextView).text = instance.getString(R.string.title_asset_status_handover, handoverLabel, handoverText)
		
		/// Image
		val imageView = view.findViewById<ImageView>(R.id.imageView)
		glideBind(imageView, asset.imageUrl, R.drawable.placeholder_image)
		
		view.findViewById<Button>(R.id.button).setOnClickListener {
			// Closing runs before the launch, and an asset without an ID only throws here, on tap,
			// not while the dialog is filled.
			close()
			AssetActivity.Builder(asset.id ?: throw Exception("Tried to display an asset with no ID."))
				.startFrom(dialogArtist.activity)
		}
	}
	
	fun setTitle(title: String?) {
		view.findViewById<TextView>(R.id.dialogTypeTextView).text = title
	}
	
	fun setMessage(message: String?) {
		view.findViewById<TextView>(R.id.messageTextView).text = message
		// Views tagged messageOnly show only for a non-null message, so null both clears the text
		// and hides them.
		view.childrenWithTag("messageOnly").visibleOrGone(message != null)
	}
}
