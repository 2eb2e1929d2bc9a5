/*
 * Shows an editable list of items of one type, driven entirely by a Builder that holds the list,
 * the title and add labels, the row layout and the callbacks. A companion factory configures a
 * Builder and starts the screen. onCreate takes it back from superBuilder and draws one row per
 * item. Tapping a row or the add label opens an item editor whose save calls replace. Delete asks
 * for confirmation first, and back finishes the screen and calls onSave. The Builder's list is the
 * shared state: replace and delete reassign it, and inflate reads it.
 */
package com.pelvovik.core.android.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.GenericListInflater
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.TaskItem.Evidence
import com.pelvovik.core.android.model.entity.TaskItem.Evidence.Type.CHECKBOX
import com.pelvovik.core.android.model.entity.TaskItem.Evidence.Type.DESCRIPTION
import com.pelvovik.core.android.model.extensions.displayMultiline
import com.pelvovik.core.android.util.addOrReplace
import com.pelvovik.core.android.view.SRRatingBar

class EditListActivity: BuiltActivity() {
    private lateinit var builder: Builder<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_list)

        this.appStatePolicy = AppStatePolicy.ALLOW
        // The cast throws ClassCastException if the screen was started by a builder of another
        // type; the star projection is used because the item type is not known here.
        this.builder = superBuilder as Builder<*>

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { onBackPressed() }

        findViewById<TextView>(R.id.navTextView).text = getString(builder.titleResId)
        findViewById<TextView>(R.id.addItemTextView).text = getString(builder.addLabelResId)
        // In every companion factory, onNew calls onEdit with a freshly constructed default item,
        // so adding and editing go through the same editor.
        findViewById<TextView>(R.id.addItemTextView).setOnClickListener { builder.onNew(this) }

        // This must run after setContentView, because inflate looks up R.id.linearLayout in the
        // activity's layout.
        builder.inflate(this)
    }

    /**
     * list is a var because replace and delete assign a new list rather than changing one in
     * place. The defaults give a row that is left unfilled and callbacks that do nothing.
     */
    class Builder<T>(var list: List<T>) : BuiltActivity.BuilderFor<EditListActivity>(EditListActivity::class.java) {
        var titleResId: Int = R.string.edit_list_default_label
        var layoutResId: Int = R.layout.list_item_generic_full
        var addLabelResId: Int = R.string.edit_list_default_add_label
        /**
         * The returned view is the one that receives the row click listener and is searched for
         * the delete button, so an adapter must return the row it filled.
         */
        var adapter: (item: T, view: View, activity: EditListActivity) -> View = { item, view, activity -> view }
        var onNew: (activity: EditListActivity) -> Unit = {}
        var onEdit: (editActivity: EditListActivity, old: T) -> Unit = { editActivity, old -> }
        var onSave: () -> Unit = {}

        /**
         * The result of addOrReplace becomes the new list, and the rows are rebuilt from it right
         * away so the screen matches the state.
         */
        fun replace(activity: EditListActivity, newT: T, oldT: T) {
            list = list.addOrReplace(newT, oldT)
            inflate(activity)
        }

        fun inflate(activity: EditListActivity) {
            // A new inflater is built on each call, so it always uses the current layoutResId.
            val inflater = GenericListInflater(activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, layoutResId);
            val layout = activity.findViewById<LinearLayout>(R.id.linearLayout);

            inflater.inflate(layout, list) { item, view ->
                adapter(item, view, activity).apply {
                    setOnClickListener { onEdit(activity, item) }
                    // The delete button is looked up as nullable, so a row layout without
                    // R.id.deleteButton simply offers no delete.
                    findViewById<ImageView?>(R.id.deleteButton)?.setOnClickListener { delete(activity, item) }
                }
            }
        }

        /**
         * Nothing changes until the user confirms. List minus removes only the first element equal
         * to item, so with equal duplicates exactly one row disappears.
         */
        fun delete(activity: EditListActivity, item: T) {
            DialogActivity.forConfirmingAction {
                list -= item
                inflate(activity)
            }.startFrom(activity)
        }
    }

    /**
     * onSave runs after finish is requested and reads the Builder's list as left by the edits and
     * deletes.
     */
    override fun onBackPressed() {
        this.finish()
        builder.onSave()
    }

    companion object {
        fun forReporters(list: List<Event.Details.Sources.Reporter>) = Builder(list).apply {
            titleResId = R.string.field_incident_report_reporters
            addLabelResId = R.string.add_reporter_label
            // This lambda reads the onEdit property only when it is invoked, so it uses the editor
            // set on the next line, not the default.
            onNew = { onEdit(it, Event.Details.Sources.Reporter()) }
            // The editor's onSave passes the edited value and the original old item to this
            // Builder's replace; for a new item, old is the blank default Reporter.
            onEdit = { ela, old -> EditItemActivity.forReporter(old).apply { onSave = { replace(ela, it, old) } }.startFrom(ela) }
            adapter = { it, view, _ ->
                view.findViewById<TextView>(R.id.textView).text = it.displayMultiline(view.context)
                view.findViewById<SRRatingBar>(R.id.ratingBar).setRatingOrGone(it.credibility)
                view
            }
        }

        fun forWebsites(list: List<Event.Details.Sources.Website>) = Builder(list).apply {
            titleResId = R.string.websites_label
            addLabelResId = R.string.add_website_label
            onNew = { onEdit(it, Event.Details.Sources.Website()) }
            onEdit = { ela, old -> EditItemActivity.forWebsite(old).apply { onSave = { replace(ela, it, old) } }.startFrom(ela) }
            adapter = { it, view, _ ->
                view.findViewById<TextView>(R.id.textView).text = it.displayMultiline(view.context)
                view.findViewById<SRRatingBar>(R.id.ratingBar).setRatingOrGone(it.credibility)
                view
            }
        }

        fun forInvolvedPeople(list: List<Event.Details.InvolvedPerson>) = Builder(list).apply {
            titleResId = R.string.involved_people_title
            addLabelResId = R.string.add_involved_person_action
            onNew = { onEdit(it, Event.Details.InvolvedPerson()) }
            onEdit = { ela, old -> EditItemActivity.forInvolvedPerson(old).apply { onSave = { replace(ela, it, old) } }.startFrom(ela) }
            adapter = { it, view, _ -> view.findViewById<TextView>(R.id.textView).text = it.displayMultiline(view.context); view }
        }

        fun forCompanies(list: List<Event.Details.Company>) = Builder(list).apply {
            titleResId = R.string.involved_companies_with_colon
            addLabelResId = R.string.add_involved_company_action
            onNew = { onEdit(it, Event.Details.Company()) }
            onEdit = { ela, old -> EditItemActivity.forCompany(old).apply { onSave = { replace(ela, it, old) } }.startFrom(ela) }
            adapter = { it, view, _ -> view.findViewById<TextView>(R.id.textView).text = it.displayMultiline(); view }
        }

        fun forRecommendations(list: List<Event.Details.Recommendation>) = Builder(list).apply {
            titleResId = R.string.field_incident_report_recommendations
            addLabelResId = R.string.add_recommendation_label
            onNew = { onEdit(it, Event.Details.Recommendation()) }
            onEdit = { ela, old -> EditItemActivity.forRecommendation(old).apply { onSave = { replace(ela, it, old) } }.startFrom(ela) }
            adapter = { it, view, _ -> view.findViewById<TextView>(R.id.textView).text = it.displayMultiline(view.context); view }
        }

        // Only checkbox evidence is shown in a checklist
        fun forChecklist(list: List<TaskItem.Evidence>) = Builder<TaskItem.Evidence>(list.filter { it.type == CHECKBOX }).apply {
            // Because the Builder starts from the filtered copy, its list holds only CHECKBOX
            // entries, even after edits and deletes.
            titleResId = R.string.checklist_label
            addLabelResId = R.string.add_checklist_label
            onNew = { onEdit(it, TaskItem.Evidence(type = CHECKBOX)) }
            // A null description opens in the editor as an empty string. The copy keeps the
            // CHECKBOX type and every other field of old, replacing only the description.
            onEdit = { ela, old -> EditItemActivity.forLongString(R.string.checklist_item_description, old.description ?: "").apply { onSave = { replace(ela, old.copy(description = it), old) } }.startFrom(ela) }
            adapter = { evidence, view, _ ->
                view.findViewById<TextView>(R.id.textView).text = view.context.getString(R.string.task_edit_checklist, evidence.description)
                view
            }
        }

        /**
         * title is a string resource id used as the screen title. A new option starts as
         * Option(null, false), so until it is saved its row shows no text.
         */
        fun forOption(list: List<TaskItem.Evidence.Option>, title: Int) = Builder(list).apply {
            titleResId = title
            addLabelResId = R.string.add_new_option_label
            onNew = { onEdit(it, TaskItem.Evidence.Option(null, false)) }
            onEdit = { ela, old -> EditItemActivity.forLongString(R.string.add_option_label, old.title ?: "").apply { onSave = { replace(ela, old.copy(title = it), old) } }.startFrom(ela) }
            adapter = { option, view, _ ->
                view.findViewById<TextView>(R.id.textView).text = option.title
                view
            }
        }

        /**
         * New evidence starts with the DESCRIPTION type. hasCheckbox is passed unchanged to each
         * EditEvidenceActivity.Builder this screen opens.
         */
        fun forEvidence(list: List<Evidence>, hasCheckbox: Boolean = false) = Builder(list).apply {
            titleResId = R.string.evidence_label
            addLabelResId = R.string.add_evidence_label
            onNew = { onEdit(it, Evidence(type = DESCRIPTION)) }
            onEdit = { ela, old -> EditEvidenceActivity.Builder(old, hasCheckbox).apply { onSave = { replace(ela, it, old) } }.startFrom(ela) }
            adapter = { it, view, _ -> view.findViewById<TextView>(R.id.textView).text = it.displayMultiline(view.context); view }
        }
    }
}
