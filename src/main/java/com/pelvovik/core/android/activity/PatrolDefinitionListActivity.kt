/*
 * Hosts a PatrolDefinitionFragment that lists patrol definitions, set up from the Builder read
 * through superBuilder. onCreate puts the fragment into the container and commits. It then posts a
 * main-looper task that finds the fragment, reveals its back button and wires that button to
 * onBackPressed. A click on a definition goes to the builder's callback, which opens the editor
 * unless the caller replaced it.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.PatrolDefinitionFragment
import com.pelvovik.core.android.model.entity.PatrolDefinition

class PatrolDefinitionListActivity : BuiltActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_patrol_definition_list)
		// The cast requires the activity to have been started through this Builder; any other
		// builder type throws ClassCastException here.
		val builder = superBuilder as Builder

		this.supportFragmentManager.beginTransaction().run {
			replace(
				R.id.fragment,
				PatrolDefinitionFragment(
					canCreateNew = builder.canCreateNew,
					onPatrolDefinitionClick = { builder.onPatrolDefinitionClick(this@PatrolDefinitionListActivity, it) }
				)
			)
			commit()
		}

		// Show the fragment's back button once the transaction has been applied
		Handler(Looper.getMainLooper()).post {
			supportFragmentManager.run {
				// Both the lookup and the cast assume the committed fragment is now the one in
				// R.id.fragment.
				val fragment = findFragmentById(R.id.fragment) as PatrolDefinitionFragment
				// view!! throws if the fragment's view has not been created by the time the posted
				// task runs.
				fragment.view!!.findViewById<ImageButton>(R.id.backButton).run {
					visibility = View.VISIBLE
					setOnClickListener {
						this@PatrolDefinitionListActivity.onBackPressed()
					}
				}
			}
		}
	}

	class Builder : BuiltActivity.BuilderFor<PatrolDefinitionListActivity>(PatrolDefinitionListActivity::class.java) {
		var canCreateNew = true
		// Unless the caller picks for another purpose, a definition (or the new one) opens in the editor.
		var onPatrolDefinitionClick: (Activity, PatrolDefinition)->Unit = { activity, patrolDefinition ->
			PatrolDefinitionEditActivity.Builder(patrolDefinition).startFrom(activity)
		}
	}
}
