/*
 * Builds or edits an Event through a chain of picker and editor activities, each of which hands a
 * changed copy of the event back through a callback. Every change goes through setEvent. It stores
 * the copy, publishes it as the event manager's active event so onCreate can resume the draft
 * later, and redraws every view in update. update also checks the validity of a fully assembled
 * event (getEntireEvent) to enable the upload and submit buttons. submitEvent assembles that
 * event, submits its follow-up tasks and passes it to the caller's onSave or to the event manager.
 * It then clears the active draft and closes the screen.
 */
package com.pelvovik.core.android.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.helper.GenericListInflater
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.maps.MapBaseFragment
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Event.Details
import com.pelvovik.core.android.model.entity.Event.General
import com.pelvovik.core.android.model.entity.Event.Operational
import com.pelvovik.core.android.model.entity.Event.Publishing
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.service.EventManager
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.markRequired
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.SRRatingBar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.pelvovik.core.android.R

class IncidentReportActivity: BuiltActivity()
{
    /**
     * Launch parameters. event is read only to choose the screen title, since the event shown
     * comes from the manager's active draft or a fresh empty one. When onSave is set, submitEvent
     * passes the assembled event to it instead of EventManager.addEvent.
     */
    class Builder: BuilderFor<IncidentReportActivity>(IncidentReportActivity::class.java) {
        var event: Event? = null
        var onSave: ((Event)->Unit)? = null
    }

    private lateinit var mapFragment: MapBaseFragment
    private val eventManager = EventManager.getInstance()
    private val persistenceServices = PersistenceServices.getInstance()

    /**
     * The current state of the form. Handlers replace it with new copies through setEvent rather
     * than changing it in place, so the manager's active draft stays the same object.
     */
    @JvmField
    var event: Event = emptyEvent()
    /**
     * Locale.US keeps the month abbreviation from MMM in English whatever the device language.
     * Only formatEventDate uses it, from update on the UI thread.
     */
    private val dateFormatter = SimpleDateFormat("HH:mm dd/MMM/yyyy", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_incident_report)
        findViewById<View>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        // Assumes the activity was started from its own Builder; any other launcher makes this
        // cast throw.
        val builder = superBuilder as Builder

        findViewById<View>(R.id.optionalButton).setOnClickListener {
            hideOrShowOptionalItems()
        }
        findViewById<View>(R.id.requiredButton).setOnClickListener {
            hideOrShowRequiredItems()
        }
        findViewById<View>(R.id.uploadButton).setOnClickListener {
            submitEvent(false)
        }
        findViewById<View>(R.id.submitButton).setOnClickListener {
            submitEvent(true)
        }

        val existingEvent = builder.event ?: eventManager.activeEvent
        val isEditEvent = (existingEvent?.hasId() ?: false)
        val isNews = existingEvent?.isNews ?: false
        // The edit title is used only for an event that already has an id and whose _forCreation
        // flag is not true (null counts as editing). Otherwise the layout's default title stays.
        if (isEditEvent && (existingEvent as Event)._forCreation != true) {
            val title = if (isNews) R.string.event_label_edit_news else R.string.event_label_edit_incident
            findViewById<TextView>(R.id.navTextView).setText(title)
        }

        mapFragment = supportFragmentManager.findFragmentById(R.id.locationFragment) as MapBaseFragment
        // updateMap returns early until the map's artists exist. This callback redraws once they
        // do, which covers a map that becomes ready after the first update.
        mapFragment.onArtistsCreated = {
            it.showCentreButton(false)
            updateMap()
        }

        // Follow-up incidents can be added only by supervisors or higher. A missing user counts as
        // not a supervisor.
        findViewById<View>(R.id.followUpIncidentsLayout).visibleOrGone(persistenceServices.user?.isSupervisorOrHigher == true)

        // This runs while event is still the empty event, so the archived switch starts unchecked.
        // The setEvent call below sets it to the real value.
        bindEditActions()

        // An active event in the manager (a draft being edited) wins. Otherwise the fresh empty
        // event is used. setEvent then makes it the active event.
        event = (eventManager.activeEvent ?: event)
        setEvent(event)
    }

    /**
     * A new instance on each call. onBackPressed compares the form against one of these with ==,
     * so an untouched form counts as empty only if Event compares by value.
     */
    private fun emptyEvent(): Event {
        return Event(
            details = Details(),
            general = General(),
            operational = Operational(),
            _forCreation = true
        )
    }

    /**
     * An untouched form clears the draft and closes without asking. Otherwise a dialog offers a
     * choice. Discard clears the manager's active event, while save leaves it set, so the next
     * onCreate reopens the draft. Both choices also close any child started with request code
     * BUILT_ACTIVITY.
     */
    override fun onBackPressed() {
        if (event == emptyEvent()) {
            EventManager.getInstance().activeEvent = null
            finish()
            return
        }
        DialogActivity.OldBuilder().apply {
            title = getString(R.string.label_save_draft)
            message = getString(R.string.label_keep_draft)
            negativeString = getString(R.string.discard_action)
            negativeAction = {
                EventManager.getInstance().activeEvent = null
                finishActivity(BUILT_ACTIVITY)
                finish()
            }
            positiveString = getString(R.string.save_action)
            positiveAction = {
                finishActivity(BUILT_ACTIVITY)
                finish()
            }
            backAllowed = true
        }.startFrom(this)
    }

    private fun hideOrShowRequiredItems() {
        // The new state is the opposite of the current one, and both GONE and INVISIBLE count as
        // hidden. For example, a GONE section becomes visible and shows the collapse icon.
        val visible = !(findViewById<View>(R.id.requiredLayout).visibility == View.VISIBLE)
        val icon = if (visible) R.drawable.icon_collapse else R.drawable.icon_expand
        findViewById<View>(R.id.requiredLayout).visibleOrGone(visible)
        findViewById<ImageView>(R.id.requiredIcon).setImageResource(icon)
    }

    private fun hideOrShowOptionalItems() {
        val visible = !(findViewById<View>(R.id.optionalLayout).visibility == View.VISIBLE)
        val icon = if (visible) R.drawable.icon_collapse else R.drawable.icon_expand
        findViewById<View>(R.id.optionalLayout).visibleOrGone(visible)
        findViewById<ImageView>(R.id.optionalIcon).setImageResource(icon)
    }

    /**
     * Each handler reads event when it is clicked, not when it is bound, because the lambdas read
     * the activity property. This means a picker always starts from the latest state. Many updates
     * use event.general?.copy, so an event whose general is null stays without one and the edit
     * has no effect there.
     */
    private fun bindEditActions() {
        // Set before the change listener is attached below, so this initial value does not trigger
        // setEvent.
        findViewById<Switch>(R.id.archivedCheckbox).isChecked = event.isArchived
        findViewById<TextView>(R.id.categoryKeyTextView).markRequired()
        findViewById<LinearLayout>(R.id.categoryTypeLayout).setOnClickListener {
            chooseCategory()
        }
        findViewById<TextView>(R.id.titleKeyTextView).markRequired()
        findViewById<LinearLayout>(R.id.titleLayout).setOnClickListener {
            editString(R.string.title_label, event.general?.title) {
                event.copy(general = event.general?.copy(title = it))
            }
        }
        findViewById<TextView>(R.id.startTimeKeyTextView).markRequired()
        findViewById<LinearLayout>(R.id.startTimeLayout).setOnClickListener {
            PickDateTimeActivity.Builder().apply {
                inPast = true
                date = event.general?.eventStartTime
                onSuccess = {
                    setEvent(event.copy(general = event.general?.copy(eventStartTime = it)))
                }
            }.startFrom(this)
        }
        findViewById<TextView>(R.id.severityRatingTextViewTitle).markRequired()
        findViewById<LinearLayout>(R.id.severityRatingLayout).setOnClickListener {
            // The severity picker stays open after a single tap (closeOnSelectSingle = false), so
            // the choice is applied only in onSuccess. An empty selection stores NOT_RATED.
            PickItemActivity.WithChoices(Event.General.SeverityRating.values().toList()).apply {
                    title = getString(R.string.title_incident_report_severity_rating)
                    adapter = SeverityRatingLabel(this@IncidentReportActivity)
                    closeOnSelectSingle = false
                    // Preselects the stored rating if there is one; otherwise nothing is selected.
                    chosen = event.general?.severityRating?.let {listOf(it)} ?: emptyList()
                    onSuccess = {
                        setEvent(event.copy(general = event.general?.copy(severityRating = this.chosen.getOrNull(0) ?: Event.General.SeverityRating.NOT_RATED)))
                    }
                }.startFrom(this)
        }

        findViewById<LinearLayout>(R.id.severityDescriptionLayout).setOnClickListener {
            editString(R.string.severity_description_title, event.general?.severity, 50) {
                event.copy(general = event.general?.copy(severity = it))
            }
        }
        // The credibility row cannot be edited here. update still shows the read-only bar when a
        // credibility above zero exists.
        findViewById<View>(R.id.credibilityLayout).visibleOrGone(false)
        findViewById<TextView>(R.id.publicDescriptionKeyTextView).markRequired()
        findViewById<LinearLayout>(R.id.publicDescriptionLayout).setOnClickListener {
            // The block passed to editString builds the new event from the entered text. Here that
            // block is a DescriptionChanged instance.
            editString(R.string.public_description_label, event.general?.descriptions?.publicDescription, block = DescriptionChanged(this))
        }
        findViewById<TextView>(R.id.licationKeyTextView).markRequired()
        findViewById<LinearLayout>(R.id.locationLayout).setOnClickListener {
            // Only the exact category string "News" switches the location picker to news mode.
            val mode = if (event.general?.category=="News") LocationsInflater.Mode.NEWS else LocationsInflater.Mode.INCIDENT
            LocationsPickActivity.pickEventWithIcons(mode).apply {
                locations = event.locations ?: emptyList()
                saveAction = {
                    setEvent(event.copy(locations = it))
                }
                // An event that already has locations opens the picker with the edit title instead
                // of the default one.
                if (locations.size > 0) {
                    title = R.string.edit_location_label
                }
            }.startFrom(this)
        }

        findViewById<Switch>(R.id.archivedCheckbox).setOnCheckedChangeListener { _, isChecked ->
            setEvent(
                event.copy(general = event.general?.copy(archived = isChecked))
            )
        }
        findViewById<View>(R.id.finishTimeLayout).setOnClickListener {
            PickDateTimeActivity.Builder().apply {
                inPast = true
                date = event.general?.eventFinishTime
                onSuccess = {
                    setEvent(event.copy(general = event.general?.copy(eventFinishTime = it)))
                }
            }.startFrom(this)
        }
        // Clears the finish time if one is set, otherwise opens the picker
        findViewById<View>(R.id.crossOrArrowIcon).setOnClickListener {
            if (event.general?.eventFinishTime == null) {
                findViewById<View>(R.id.finishTimeLayout).performClick()
            } else {
                setEvent(
                    event.copy(
                        general = event.general?.copy(eventFinishTime = null)
                    )
                )
            }
        }
        findViewById<View>(R.id.reportersLayout).setOnClickListener {
            // If the event has no details or no sources, they are created with their defaults, so
            // saving reporters always yields a non-null sources object.
            val reporterList = event.details?.sources?.reporters ?: emptyList<Event.Details.Sources.Reporter>()
            EditListActivity.forReporters(reporterList).apply {
                // list is the edited list held by the EditListActivity builder that receives this
                // block.
                onSave = {
                    setEvent(event.copy(details = (event.details ?: Details()).copy(sources = (event.details?.sources ?: Event.Details.Sources()).copy(reporters = list))))
                }
            }.startFrom(this)
        }
        findViewById<View>(R.id.websitesLayout).setOnClickListener {
            val websiteList = event.details?.sources?.websites ?: emptyList<Event.Details.Sources.Website>()
            AddItemsActivity.forWebsites(websiteList).apply {
                // The second argument of the AddItemsActivity callbacks is not used by any of the
                // handlers here.
                onSave = { websites, _ ->
                    setEvent(event.copy(details = (event.details ?: Details()).copy(sources = (event.details?.sources ?: Event.Details.Sources()).copy(websites = websites))))
                }
            }.startFrom(this)
        }
        findViewById<View>(R.id.internalDescriptionLayout).setOnClickListener {
            editString(R.string.label_internal_description, event.general?.descriptions?.internalDescription, 500, block = NotesDescriptionUpdate(this))
        }
        findViewById<View>(R.id.whatHappenedLayout).setOnClickListener {
            editString(R.string.what_happened_label, event.general?.descriptions?.whatHappened, 500, block = SummaryDescriptionUpdate(this))
        }
        findViewById<View>(R.id.whenHappenedLayout).setOnClickListener {
            editString(R.string.when_happened_label, event.general?.descriptions?.whenHappened, 500, block = WhenDescriptionUpdate(this))
        }
        findViewById<View>(R.id.whereHappenedLayout).setOnClickListener {
            editString(R.string.where_happened_label, event.general?.descriptions?.whereHappened, 500, block = WhereDescriptionUpdate(this))
        }
        findViewById<View>(R.id.howHappenedLayout).setOnClickListener {
            editString(R.string.how_happened_label, event.general?.descriptions?.howHappened, 500, block = HowDescriptionUpdate(this))
        }
        findViewById<View>(R.id.whyHappenedLayout).setOnClickListener {
            editString(R.string.why_happened_label, event.general?.descriptions?.whyHappened, 500, block = CauseDescriptionUpdate(this))
        }
        findViewById<View>(R.id.whoHappenedLayout).setOnClickListener {
            editString(R.string.title_who_happened, event.general?.descriptions?.whoHappened, 500, block = WhoDescriptionUpdate(this))
        }
        findViewById<View>(R.id.involvedPeopleLayout).setOnClickListener {
            val personList = event.details?.involvedPeople ?: emptyList<Event.Details.InvolvedPerson>()
            AddItemsActivity.forInvolvedPeople(personList).apply {
                onSave = { people, _ ->
                    setEvent(event.copy(details = (event.details ?: Details()).copy(involvedPeople = people)))
                }
            }.startFrom(this)
        }
        findViewById<View>(R.id.involvedCompaniesLayout).setOnClickListener {
            val companyList = event.details?.involvedCompanies ?: emptyList<Event.Details.Company>()
            AddItemsActivity.forCompanies(companyList).apply {
                onSave = { companies, _ ->
                    setEvent(event.copy(details = (event.details ?: Details()).copy(involvedCompanies = companies)))
                }
            }.startFrom(this)
        }
        findViewById<View>(R.id.mediaLayout).setOnClickListener {
            val mediaList = event.details?.media ?: emptyList<Event.Details.MediaItem>()
            AddItemsActivity.forEventMedia(mediaList).apply {
                onSave = { media, _ ->
                    setEvent(event.copy(details = (event.details ?: Details()).copy(media = media)))
                }
            }.startFrom(this)
        }
        findViewById<View>(R.id.recommendationsLayout).setOnClickListener {
            val recommendationList = event.details?.recommendations ?: emptyList<Event.Details.Recommendation>()
            AddItemsActivity.forRecommendations(recommendationList).apply {
                onSave = { recommendations, _ ->
                    setEvent(event.copy(details = (event.details ?: Details()).copy(recommendations = recommendations)))
                }
            }.startFrom(this)
        }

        // Follow-up tasks are offered only when the application flag allows incidents to have
        // tasks.
        findViewById<View>(R.id.addTaskLayout).visibleOrGone(BaseApplication.instance.appFlags.incidentsCanHaveTasks)
        findViewById<View>(R.id.addTaskLayout).setOnClickListener {
            AddItemsActivity.forFollowUpTask(event.followupTasks ?: emptyList()).apply {
                onSave = { tasks, _ ->
                    setEvent(event.copy(followupTasks = tasks))
                }
            }.startFrom(this)
        }

        findViewById<View>(R.id.followUpIncidentsLayout).setOnClickListener {
            // The current event is passed in as the parent of any follow-up events created from
            // it.
            AddItemsActivity.forFollowUpEvent(event, event.followupEvents ?: emptyList()).apply {
                onSave = { events, _ ->
                    setEvent(event.copy(followupEvents = events))
                }
            }.startFrom(this)
        }
    }

    /**
     * Choosing is a two-step process. The category picker hands itself to chooseType through
     * onChoice and stays open. It is closed only after a type is confirmed, so backing out of the
     * type list returns the user to the categories.
     */
    private fun chooseCategory() {
        val categories = getCategoriesWithDistribution()
        PickItemActivity.WithChoices(categories).apply {
            title = getString(R.string.title_incident_report_category)
            adapter = { category: Pair<String, String> -> category.second }
            chosen = categories.filter { it.first == event.general?.category }
            onChoice = this@IncidentReportActivity::chooseType
        }.startFrom(this)
    }

    /**
     * Returns (category, label) pairs for the company's non-deprecated categories. Each label adds
     * the category's default distribution, or INTERNAL when none is set. For example, a category
     * "Theft" with no default becomes "Theft (<INTERNAL label>)". No security company gives an
     * empty list.
     */
    private fun getCategoriesWithDistribution(): List<Pair<String, String>> {
        val rm = RegionManager.getInstance()
        val sc = rm.securityCompany
        return sc?.allowableEventCategories?.filter {it.deprecated != true}?.map {
            Pair(it.category, "${it.category} (${getString((it.defaultDistributionId ?: Event.Publishing.Distribution.INTERNAL).stringResource())})")
        } ?: emptyList()
    }

    private fun chooseType(pickEventCatogory: PickItemActivity) {
        // Relies on the category picker having exactly one checked item, which is a Pair whose
        // first value is the category name; an empty selection throws here.
        val pickEventCategory = (pickEventCatogory.checked[0] as Pair<*, *>).first as String
        val category = pickEventCategory
        val type = event.general?.type
        val rm = RegionManager.getInstance()
        val sc = rm.securityCompany
        // Types come from the first non-deprecated category with a matching name. If none matches,
        // the type picker opens with no choices.
        val types = (sc?.allowableEventCategories?.filter{it.deprecated != true}?.firstOrNull { it.category == category}?.types ?: emptyList())
        // The old type stays preselected only if the new category also allows it. For example,
        // switching from a category that contains the type to one that does not clears the
        // selection.
        val checked = if (types.contains(type)) listOfNotNull(type) else emptyList()
        PickItemActivity.WithChoices(types).apply {
            title = getString(R.string.title_incident_report_type)
            chosen = checked
            // first() needs at least one chosen type. isNewsItem is true only for the exact
            // category "News".
            onSuccess = {
                val newEvent = this@IncidentReportActivity.event.copy(
                    general = this@IncidentReportActivity.event.general?.copy(
                        category = category,
                        isNewsItem = (category == "News"),
                        type = this.chosen.first()
                    )
                )
                setEvent(newEvent)
                pickEventCatogory.finish()
            }
        }.startFrom(this)
    }

    /**
     * A null initial value opens the editor empty. The length cap defaults to 250, and the callers
     * here pass 50 or 500. Whatever is saved goes through block and then setEvent.
     */
    private fun editString(title: Int, initial: String?, maxLength: Int = 250, block: (String)->Event) {
        EditItemActivity.forLongString(title, initial ?: "", maxLength).apply {
            onSave = {
                setEvent(block.invoke(it))
            }
        }.startFrom(this)
    }

    /**
     * The order matters: the field is set first so handlers and getEntireEvent see the new value,
     * then the manager keeps it as the resumable draft, then the views are redrawn. runOnUiThread
     * runs update at once on the UI thread and posts it from any other thread.
     */
    fun setEvent(newEvent: Event) {
        event = newEvent
        eventManager.activeEvent = event
        runOnUiThread {
            update()
        }
    }

    /**
     * Redraws the whole screen from event on every change. It rebuilds each list and recomputes
     * whether the event is valid.
     */
    private fun update() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Archiving is offered only for events that already exist, meaning they have an id and are
        // not marked for creation.
        findViewById<View>(R.id.archivedLayout).visibleOrGone(event.hasId() && event._forCreation != true)
        findViewById<Switch>(R.id.archivedCheckbox).isChecked = event.isArchived
        findViewById<TextView>(R.id.titleTextView).setTextOrGone(event.general?.title)
        // Category and type are shown only once a type is set, formatted by the slash-separated
        // string resource.
        val categoryAndType =
            event.general?.type?.let { type ->
                getString(R.string.slash_separated_values_label, event.general?.category, type)
            }
        findViewById<TextView>(R.id.categoryTypeTextView).setTextOrGone(categoryAndType)
        findViewById<TextView>(R.id.publicDescriptionTextView).setTextOrGone(event.general?.descriptions?.publicDescription)
        findViewById<TextView>(R.id.internalDescriptionTextView).setTextOrGone(event.general?.descriptions?.internalDescription)
        findViewById<TextView>(R.id.whatHappenedTextView).setTextOrGone(event.general?.descriptions?.whatHappened)
        findViewById<TextView>(R.id.whenHappenedTextView).setTextOrGone(event.general?.descriptions?.whenHappened)
        findViewById<TextView>(R.id.whereHappenedTextView).setTextOrGone(event.general?.descriptions?.whereHappened)
        findViewById<TextView>(R.id.howHappenedTextView).setTextOrGone(event.general?.descriptions?.howHappened)
        findViewById<TextView>(R.id.whyHappenedTextView).setTextOrGone(event.general?.descriptions?.whyHappened)
        findViewById<TextView>(R.id.whoHappenedTextView).setTextOrGone(event.general?.descriptions?.whoHappened)

        // This only hides the internal description for simple company users and external app
        // users. Nothing in this method makes it visible again.
        if (persistenceServices.user?.isCompanySimpleUser == true || persistenceServices.user?.isExternalAppUser == true) {
            findViewById<View>(R.id.internalDescriptionLayout).visibleOrGone(false)
        }

        // A credibility of null or 0 hides the bar, so the default rating of 5 is never shown. A
        // credibility of 3 shows the bar with a rating of 3.
        val scoring: Int? = event.general?.credibility
        findViewById<SRRatingBar>(R.id.credibilityBar).visibleOrGone((scoring ?: 0) > 0)
        findViewById<SRRatingBar>(R.id.credibilityBar).rating = scoring ?: 5
        findViewById<View>(R.id.websitesListLayout).visibleOrGone(!event.details?.sources?.websites.isNullOrEmpty())
        // Each website row is filled with its URL. The lambda returns the view it was given,
        // already filled in.
        GenericListInflater(inflater).inflate(
            findViewById<LinearLayout>(R.id.websitesListLayout),
            event.details?.sources?.websites
        ) { website, view ->
            view.findViewById<TextView>(R.id.textView).text = website.url
            view
        }
        findViewById<View>(R.id.reportersListLayout).visibleOrGone(!event.details?.sources?.reporters.isNullOrEmpty())
        GenericListInflater(inflater).inflate(
            findViewById<LinearLayout>(R.id.reportersListLayout),
            event.details?.sources?.reporters,
            ReporterBinder
        )
        findViewById<View>(R.id.involvedPeopleListLayout).visibleOrGone(!event.details?.involvedPeople.isNullOrEmpty())
        GenericListInflater(inflater).inflate(
            findViewById<LinearLayout>(R.id.involvedPeopleListLayout),
            event.details?.involvedPeople,
            InvolvedPersonBinder
        )
        findViewById<View>(R.id.involvedCompaniesListLayout).visibleOrGone(!event.details?.involvedCompanies.isNullOrEmpty())
        GenericListInflater(inflater).inflate(
            findViewById<LinearLayout>(R.id.involvedCompaniesListLayout),
            event.details?.involvedCompanies
        ) { company, view ->
            view.findViewById<TextView>(R.id.textView).text = company.name
            view
        }
        findViewById<View>(R.id.recommendationsListLayout).visibleOrGone(!event.details?.recommendations.isNullOrEmpty())
        GenericListInflater(inflater).inflate(
            findViewById<LinearLayout>(R.id.recommendationsListLayout),
            event.details?.recommendations
        ) { item, view ->
            val audience = item.audience?.let {
                getString(it.stringResource())
            } ?: ""
            val audienceDescription = item.description
            view.findViewById<TextView>(R.id.textView).text = getString(
                R.string.colon_seperated_values_label,
                audience,
                audienceDescription
            )
            view
        }

        findViewById<TextView>(R.id.startTimeTextView).setTextOrGone(formatEventDate(event.general?.eventStartTime))
        findViewById<TextView>(R.id.finishTimeTextView).setTextOrGone(formatEventDate(event.general?.eventFinishTime))
        // The arrow means there is no finish time yet, and tapping it opens the picker. The cross
        // means one is set, and tapping it clears it. This matches the crossOrArrowIcon handler.
        findViewById<ImageView>(R.id.crossOrArrowIcon).setImageResource(if (event.general?.eventFinishTime==null) R.drawable.icon_arrow_right else R.drawable.ic_icon_close)

        val isAppUserSupervisorOrHigher = persistenceServices.user?.isSupervisorOrHigher ?: false
        // Severity rating and description can be seen and edited only by supervisors or higher. A
        // missing user counts as not a supervisor.
        findViewById<View>(R.id.severityRatingLayout).visibleOrGone(isAppUserSupervisorOrHigher)
        findViewById<View>(R.id.severityDescriptionLayout).visibleOrGone(isAppUserSupervisorOrHigher)

        findViewById<TextView>(R.id.severityRatingTextView).setTextOrGone(event.general?.severityRating?.let {
            getString(it.stringResource())
        })
        findViewById<TextView>(R.id.severityDescriptionTextView).setTextOrGone(event.general?.severity)
        updateMap()

        findViewById<TextView>(R.id.followUpTasksTextView).setTextOrGone(followUpTasksText())
        findViewById<TextView>(R.id.followUpIncidentsTextView).setTextOrGone(followUpEventsText())
        // A missing media list counts as zero. Zero shows the no-media label; for example, 3 items
        // show the plural label with the number 3.
        val numberOfMediaItems = event.details?.media?.size ?: 0
        findViewById<TextView>(R.id.mediaTextView).text =
            if (numberOfMediaItems == 0) getString(R.string.label_no_media)
            else getString(R.string.media_items_plural_label, numberOfMediaItems)

        // Validity is checked on the assembled event, with creator, company, region and
        // distribution filled in, so the buttons follow what would actually be sent.
        val entireEvent = getEntireEvent()
        val isValid = entireEvent.isValid
        findViewById<Button>(R.id.uploadButton).isEnabled = isValid
        findViewById<Button>(R.id.submitButton).isEnabled = isValid
    }

    /**
     * A null task list and an empty one both show the no-tasks label. Otherwise the plural label
     * shows the count.
     */
    private fun followUpTasksText() = event.followupTasks?.let {
        if (it.isNotEmpty()) getString(R.string.follow_up_tasks_plural_label, it.size)
        else getString(R.string.label_no_follow_up_tasks)
    } ?: getString(R.string.label_no_follow_up_tasks)

    /**
     * Same rule as followUpTasksText, applied to follow-up events.
     */
    private fun followUpEventsText() = event.followupEvents?.let {
        if (it.isNotEmpty()) getString(R.string.follow_up_reports_plural_label, it.size)
        else getString(R.string.label_no_follow_up_incidents)
    } ?: getString(R.string.label_no_follow_up_incidents)


    private fun updateMap() {
        // The map section's visibility is set before the readiness check, so it is correct even
        // while the map is still loading.
        findViewById<View>(R.id.mapLayout).visibleOrGone(!event.locations.isNullOrEmpty())
        if (!mapFragment.artistsCreated()) { return }
        val mapArtist = mapFragment.mapArtist
        // Clears the map and draws only this event, then moves the camera to it.
        mapArtist.removeAll()
        mapArtist.add(event)
        mapArtist.moveTo(event)
    }

    private fun formatEventDate(time: Date?): String? {
        return if (time==null) null else dateFormatter.format(time)
    }

    /**
     * Builds a new Event from only the fields listed here, so any other field takes Event's
     * defaults. submitEvent adds followupTasks back. The current user, with their current
     * location, becomes the creator, and the company and region come from that user. Status is
     * always DRAFT. Distribution uses the event's own value first, then the category's default,
     * then INTERNAL. An event without general keeps general null.
     */
    private fun getEntireEvent(): Event {
        var entireEvent = event
        // update calls this method on every change, so the current user and location are looked up
        // again each time.
        val myUser = LocationManager.getInstance().myUserWithCurrentLocation()
        entireEvent = Event(
            general = entireEvent.general?.copy(
                creator = myUser,
                securityCompanyId = myUser.general?.securityCompanyId,
                regionId = myUser.general?.regionId,
                securityCompanyName = myUser.general?.securityCompanyName,
            ),
            details = entireEvent.details,
            parentEventId = entireEvent.parentEventId,
            locations = entireEvent.locations,
            followupEvents = entireEvent.followupEvents,
            publishing = Publishing(currentStatus = Publishing.Status.DRAFT,
                distribution =
                    entireEvent.publishing?.distribution ?: entireEvent.general?.category?.let {category ->
                        RegionManager.getInstance().securityCompany?.allowableEventCategories
                            ?.filter { it.deprecated!=true }?.firstOrNull {
                                it.category==category
                            }?.defaultDistributionId
                    } ?: Publishing.Distribution.INTERNAL),
            _forCreation = entireEvent._forCreation,
        )
        return entireEvent
    }

    /**
     * Refreshes only the follow-up task count on return from another screen. Everything else is
     * redrawn through setEvent.
     */
    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.followUpTasksTextView).setTextOrGone(followUpTasksText())
    }
    /**
     * The submit button passes true, which sets _forApproval. The upload button passes false.
     */
    private fun submitEvent(eventFlagForApproval: Boolean) {
        val builder = (superBuilder as Builder)
        // Each follow-up task is sent through TaskManager.submitTask and replaced by what it
        // returns. A null task list stays null.
        var entireEvent = getEntireEvent()
        // Submit the follow up tasks seperately
        entireEvent =
            entireEvent.copy(followupTasks = event
                .followupTasks
                ?.map { TaskManager.getInstance().submitTask(it)
                }, _forApproval = eventFlagForApproval)
        // If onSave is set, invoke returns Unit, which is not null, so addEvent is skipped. Only a
        // missing onSave falls through to EventManager.addEvent.
        builder.onSave?.invoke(entireEvent) ?: EventManager.getInstance().addEvent(entireEvent)
        // Clearing the draft means the next opening of this screen starts from an empty event.
        EventManager.getInstance().activeEvent = null
        finish()
    }
}
