/*
 * Failure callback that shows the throwable's localized message in the edit activity's snackbar.
 */
package com.pelvovik.core.android.activity

class SubmitFailure(private val activity: PatrolDefinitionEditActivity) : (Throwable) -> Unit {
	override fun invoke(throwable: Throwable) {
		this.activity.showSnackBar(throwable.localizedMessage);
	}
}
