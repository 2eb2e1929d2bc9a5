/*
 * Success callback that ignores the returned PatrolDefinition and only finishes the edit activity.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.PatrolDefinition

class SubmitSuccess(private val activity: PatrolDefinitionEditActivity) : (PatrolDefinition) -> Unit {
	override fun invoke(it: PatrolDefinition) {
		this.activity.finish()
	}
}
