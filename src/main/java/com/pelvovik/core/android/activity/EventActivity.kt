/*
 * Shows one event, either a news item or an incident, in full and lets permitted users act on it.
 * onCreate wires the buttons, hooks the map fragment's artists-created callback and calls
 * fetchEvent, which finds the event locally or requests it from the network. setEvent then stores
 * it in the shared event field and fills every section, showing or hiding each by its content, the
 * user's role and the running app. The map is filled by whichever of setEvent and onArtistsReady
 * runs second, since each checks for the other. Edit, follow-up, assign, distribution, approve and
 * reject all read the stored event, so they depend on setEvent having run first.
 */
package com.pelvovik.core.android.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.rd.PageIndicatorView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogLocationDetail
import com.pelvovik.core.android.fragment.MediaFragment
import com.pelvovik.core.android.helper.GenericListInflater
import com.pelvovik.core.android.helper.Rater
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.maps.MapBaseFragment
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.model.extensions.roleStringResource
import com.pelvovik.core.android.model.network.DistributionRequest
import com.pelvovik.core.android.service.EventManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.joinNotNullOrBlank
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.onPageSelected
import com.pelvovik.core.android.util.linkTo
import com.pelvovik.core.android.view.SRRatingBar
import com.pelvovik.core.android.view.SquareFrameLayout
import java.util.TimeZone

/**
 * Launched through Builder; superBuilder is cast to Builder to read the event id, an optional
 * preloaded event and the edit flag.
 */
class EventActivity : BuiltActivity() {

    /**
     * Taken from the layout in onCreate; its artists may not exist yet, which is why both
     * onArtistsReady and setEvent can set up the map.
     */
    private lateinit var mapBaseFragment: MapBaseFragment
    /**
     * Assigned only in setEvent. onArtistsReady checks isInitialized before touching it, while the
     * click handlers read it directly.
     */
    private lateinit var event: Event

    private val persistenceServices = PersistenceServices.getInstance()
    private val networkServices = NetworkServices.getInstance()

    /**
     * Read live by MediaPagerAdapter, so replacing this list must be followed by
     * notifyDataSetChanged for the pager to change.
     */
    private var media: List<Event.Details.MediaItem> = listOf()

    private lateinit var viewPagerAdapter: MediaPagerAdapter

    /**
     * Sets the layout, binds every click handler to a method below, attaches the media pager and
     * map callback, then starts loading the event.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_event)
        appStatePolicy = SRBaseActivity.AppStatePolicy.ALLOW

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener {
            onBackPressed()
        }

        // Opens a dialog with only a title and a message explaining credibility; noActions leaves
        // it without action buttons.
        findViewById<ImageView>(R.id.credibilityButton).setOnClickListener {
            DialogActivity.OldBuilder().apply {
                title = getString(R.string.credibility_label)
                message = getString(R.string.credibility_description_label)
                noActions()
            }.startFrom(this)
        }

        viewPagerAdapter = MediaPagerAdapter()
        findViewById<ViewPager2>(R.id.viewPager).adapter = viewPagerAdapter

        // The map fragment is declared in the layout, so it exists right after setContentView;
        // onArtistsCreated fires once its drawing helpers are ready.
        mapBaseFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as MapBaseFragment
        mapBaseFragment.onArtistsCreated = {
            onArtistsReady(it)
        }


        val builder = superBuilder as Builder

        findViewById<ImageButton>(R.id.editButton).setOnClickListener { editEvent() }

        findViewById<LinearLayout>(R.id.followUpTasksLayout).setOnClickListener { followUpTasks() }
        findViewById<LinearLayout>(R.id.followUpIncidentsLayout).setOnClickListener { followUpIncidents() }

        findViewById<LinearLayout>(R.id.assignLayout).setOnClickListener { assignEvent() }
        findViewById<LinearLayout>(R.id.distributionChangeLayout).setOnClickListener { changeDistribution() }

        // The reject button goes to rejectEvent, while approve and publish share approveEvent, so
        // both send the same approve request.
        findViewById<Button>(R.id.rejectButton).setOnClickListener { rejectEvent() }
        findViewById<Button>(R.id.approveButton).setOnClickListener { approveEvent() }
        findViewById<Button>(R.id.publishButton).setOnClickListener { approveEvent() }

        // Only one of the two report buttons is visible at a time, as chosen by
        // setReportableDownloadable, and both open the same report screen for the launch event id.
        findViewById<Button>(R.id.reportButtonLone).setOnClickListener {
            ReportItemActivity.Builder(builder.eventId).startFrom(this)
        }

        findViewById<Button>(R.id.reportButtonPair).setOnClickListener {
            ReportItemActivity.Builder(builder.eventId).startFrom(this)
        }


        findViewById<Button>(R.id.downloadButton).setOnClickListener {
            downloadEvent()
        }

        // Opens another EventActivity for the published copy; does nothing when the event has no
        // publishing data or published id.
        findViewById<TextView>(R.id.viewPublishedButton).setOnClickListener {
            event.publishing?.publishedId?.also {
                Builder(it).startFrom(this)
            }
        }

        // The preloaded event from the Builder is only used on the offline path inside fetchEvent.
        fetchEvent(builder.eventId, builder.event)

        setReportableDownloadable(reportable = false, downloadable = false)

    }

    /**
     * Runs when the map artists are created. If the event is not set yet it only hides the centre
     * button and leaves the rest to setEvent, which repeats the same setup once the artists exist.
     */
    private fun onArtistsReady(mapBaseFragment: MapBaseFragment) {
        mapBaseFragment.showCentreButton(false)
        if (!this::event.isInitialized) return
        val mapArtist = mapBaseFragment.mapArtist
        val dialogArtist = mapBaseFragment.dialogArtist

        val uiSettings = mapBaseFragment.map.uiSettings
        // All gestures are off so the map stays fixed on the event; the camera is also limited to
        // the added items below.
        uiSettings.isScrollGesturesEnabled = false
        uiSettings.isRotateGesturesEnabled = false
        uiSettings.isZoomGesturesEnabled = false

        // The location dialog cannot be closed and tapping it opens the full location screen, the
        // same as tapping the event marker.
        val dle = DialogLocationDetail(dialogArtist)
        dle.setEvent(event)
        dle.setCloseable(false)
        dle.onClick = {
            launchLocationDetail()
        }
        dle.show()

        // The event is added before moveTo so the camera can zoom to it, with no animation on
        // first show.
        mapArtist.add(event)
        mapArtist.moveTo(event, zoom = true, animate = false)
        mapArtist.constrainCameraToItems()
        mapArtist.onClick = {
            if (it is Event) {
                launchLocationDetail()
            }
        }
    }

    /**
     * Finishes directly rather than calling the default back handling.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * When no one is logged in or the id is blank, the event comes from EventManager's in-memory
     * list by matching general id, then from the preloaded event; if neither exists the screen is
     * never filled. Otherwise it is always fetched from the network, ignoring the preloaded event.
     */
    private fun fetchEvent(eventId: String, event: Event?) {
        if (!persistenceServices.isLoggedIn || eventId.isBlank()) {
            EventManager.getInstance().events
                    .firstOrNull { it.general?.id == eventId }?.also {
                    // This return exits fetchEvent, since also takes an inline lambda, so the
                    // preloaded event is not applied on top.
                    setEvent(it)
                    return
                }

            event?.also { setEvent(it) }

            return
        }

        // Success and error are handled by FetchEventSuccess and FetchEventError, which receive
        // this activity.
        networkServices.eventsAPI.getEventWithId(eventId)
                .subscribeOnceUI { result ->
                    result.onSuccess(FetchEventSuccess(this))
                    result.onError(FetchEventError(this))
                }
    }

    /**
     * Stores the event and redraws the whole screen from it. It can be called again, as after
     * saving follow-up tasks, so every view is set rather than only shown. It throws if details or
     * general is missing, before any view is touched.
     */
    fun setEvent(event: Event) {
        this.event = event
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val details = event.details ?: throw Exception("Cannot render event with no details.")
        val general = event.general ?: throw Exception("Cannot render event with no general.")

        // The header reads as news detail or incident detail depending on isNewsItem.
        val navText = if (general.isNewsItem) R.string.news_news_detail else R.string.news_incident_detail
        findViewById<TextView>(R.id.navTextView).setText(navText)

        // A missing media list becomes empty, which also hides the square media area.
        media = details.media ?: listOf()
        viewPagerAdapter.notifyDataSetChanged()
        val hasMedia = media.isNotEmpty()
        findViewById<SquareFrameLayout>(R.id.mediaLayout).visibleOrGone(hasMedia)

        // Keeps the page indicator dot in step with the page swiped to.
        findViewById<ViewPager2>(R.id.viewPager).onPageSelected {
            findViewById<PageIndicatorView>(R.id.pageIndicatorView).selection = it
        }

        val parentEvent = event.parentEvent

        val mainLayout = findViewById<LinearLayout>(R.id.mainLayout)

        (mainLayout.parent.parent as? View)?.childrenWithTag("parent_event")?.also {
            it.visibleOrGone(parentEvent != null)
        }

        parentEvent?.also { parent ->
            findViewById<ImageView>(R.id.parentEventObjectTypeImageView).visibleOrGone(true)
            findViewById<TextView>(R.id.parentEventTitleTextView).setTextOrGone(parent.general?.title)
            findViewById<TextView>(R.id.parentEventCategoryTextView).setTextOrGone(parent.general?.type)

            findViewById<TextView>(R.id.parentEventStatusTextView).text = parent.statusDateString(true)

            // Shows the address of the parent's first location, or its coordinates via
            // addressOrLatLng.
            findViewById<TextView>(R.id.parentEventAddressTextView).text = parent.locations?.first()?.addressOrLatLng()

            findViewById<ImageView>(R.id.parentEventMapImageView).setOnClickListener {
                BaseApplication.instance.showItemOnMap(parent)
            }

            findViewById<ImageView>(R.id.parentEventImageView).glideBind(parent.general?.thumbnail, this, R.drawable.placeholder_image)
            findViewById<ImageView>(R.id.parentEventObjectTypeImageView).setImageResource(
                    if (parent.general?.isNewsItem == true) R.drawable.icon_news else R.drawable.ic_icon_incident
            )

            // Tapping the parent opens it in a new EventActivity, only when the parent has an id.
            findViewById<LinearLayout>(R.id.parentEventLayout).setOnClickListener {
                parent.general?.id?.also { id ->
                    Builder(id).startFrom(this)
                }
            }
        }

        findViewById<TextView>(R.id.typeTextView).text = general.type
        findViewById<TextView>(R.id.titleTextView).text = general.title
        findViewById<TextView>(R.id.statusTextView).text = event.statusDateString(true)

        findViewById<TextView>(R.id.lastUpdateTextView).text = event.lastUpdateDateString()
        // Builds text such as the severity word, a space, then the label for the rating.
        findViewById<TextView>(R.id.severityRatingKeyTextView).text = "${getString(R.string.severity)} ${getString(general.severityRating.stringResource())}"

        findViewById<TextView>(R.id.severityDescriptionTextView).text = event.general!!.severity

        // Severity rating rows stay visible only for users who are supervisors or higher; with no
        // user they are hidden.
        if (persistenceServices.user?.isSupervisorOrHigher != true) {
            mainLayout.childrenWithTag("severityRating").visibleOrGone(false)
        }

        Rater.setCredibility(findViewById<ViewGroup>(R.id.credibilityBar), general.credibility)

        // The distribution block is hidden in the CUSTOMER, PASSENGER and DRIVER apps and shown in
        // any other app.
        findViewById<LinearLayout>(R.id.distributionLayout).visibleOrGone(
                (BaseApplication.instance.app != App.CUSTOMER
                && BaseApplication.instance.app != App.PASSENGER
                && BaseApplication.instance.app != App.DRIVER)
        )

        // A dash stands in when the event has no distribution, and the same rule applies to the
        // publish status below.
        findViewById<TextView>(R.id.distributionTextView).text = event.publishing?.distribution?.let {
            getString(it.stringResource())
        } ?: "-"

        findViewById<TextView>(R.id.publishStatusTextView).text = event.publishing?.currentStatus?.let {
            getString(it.stringResource())
        } ?: "-"

        val reporters = details.sources?.reporters

        // The reporters section is shown only when the list has at least one entry; ReporterBinder
        // then fills one row per reporter.
        mainLayout.childrenWithTag("reporters")?.visibleOrGone(!reporters.isNullOrEmpty())

        GenericListInflater(inflater).inflate(
            findViewById<LinearLayout>(R.id.reportersList),
            reporters,
            ReporterBinder
        )

        val websites = details.sources?.websites

        mainLayout.childrenWithTag("websites")?.visibleOrGone(!websites.isNullOrEmpty())

        GenericListInflater(inflater).inflate(
            findViewById<LinearLayout>(R.id.websitesList),
                websites
        ) { website, view ->
            var url = website.url ?: ""
            // A blank company name counts as missing, so the URL text is used instead.
            val companyName = website.companyName.takeUnless { it.isNullOrBlank() }
            val credibility = website.credibility ?: 1

            // Without a company name, show at most the first 30 characters of the URL
            val displayString = companyName ?: run {
                // Taking the smaller of 30 and the length keeps substring in range: a 45-character
                // URL gives its first 30 characters, an 8-character one all 8.
                val subCount = Math.min(30, url.length)
                url.substring(0, subCount).let {
                    if (subCount > 30) {
                        getString(R.string.event_company_label, it)
                    } else {
                        it
                    }
                }
            }

            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://$url"

            view.apply {
                findViewById<TextView>(R.id.textView).text = displayString
                findViewById<TextView>(R.id.textView).setSingleLine(true)
                findViewById<TextView>(R.id.textView).linkTo(url)
                findViewById<SRRatingBar>(R.id.ratingBar).rating = credibility
                findViewById<SRRatingBar>(R.id.ratingBar).visibleOrGone(true)
            }
        }

        val description = general.descriptions

        val publicDescription = description?.publicDescription
        val internalDescription = description?.internalDescription
        val whatHappened = description?.whatHappened
        val whereHappened = description?.whereHappened
        val whenHappened = description?.whenHappened
        val howHappened = description?.howHappened
        val whyHappened = description?.whyHappened
        val whoHappened = description?.whoHappened

        findViewById<TextView>(R.id.publicDescriptionTextView).text = publicDescription
        findViewById<TextView>(R.id.internalDescriptionTextView).text = internalDescription

        findViewById<TextView>(R.id.whatHappenedTextView).text = whatHappened
        findViewById<TextView>(R.id.whenHappenedTextView).text = whenHappened
        findViewById<TextView>(R.id.whereHappenedTextView).text = whereHappened
        findViewById<TextView>(R.id.howHappenedTextView).text = howHappened
        findViewById<TextView>(R.id.whyHappenedTextView).text = whyHappened
        findViewById<TextView>(R.id.whoHappenedTextView).text = whoHappened

        // Each description section is shown only when its text is non-null and not blank; the text
        // itself was set above regardless.
        mainLayout.childrenWithTag("publicDescription").visibleOrGone(
            publicDescription != null && !publicDescription.isBlank()
        )

        mainLayout.childrenWithTag("internalDescription").visibleOrGone(
            internalDescription != null && !internalDescription.isBlank()
        )
        mainLayout.childrenWithTag("whatHappened").visibleOrGone(
            whatHappened != null && !whatHappened.isBlank()
        )

        mainLayout.childrenWithTag("whenHappened").visibleOrGone(
            whenHappened != null && !whenHappened.isBlank()
        )

        mainLayout.childrenWithTag("whereHappened").visibleOrGone(
            whereHappened != null && !whereHappened.isBlank()
        )

        mainLayout.childrenWithTag("howHappened").visibleOrGone(
            howHappened != null && !howHappened.isBlank()
        )

        mainLayout.childrenWithTag("whyHappened").visibleOrGone(
            whyHappened != null && !whyHappened.isBlank()
        )

        mainLayout.childrenWithTag("whoHappened").visibleOrGone(
            whoHappened != null && !whoHappened.isBlank()
        )

        // This runs after the visibility rule above, so company simple users and external app
        // users never see the internal description even when it has text.
        if (persistenceServices.user?.isCompanySimpleUser == true) {
            mainLayout.childrenWithTag("internalDescription").visibleOrGone(false)
        } else if (persistenceServices.user?.isExternalAppUser == true) {
            mainLayout.childrenWithTag("internalDescription").visibleOrGone(false)
        }

        val involvedCompanies = details.involvedCompanies

        // Involved companies and involved people each follow the same pattern: section hidden when
        // empty, rows filled by their binder.
        mainLayout.childrenWithTag("involvedCompanies").visibleOrGone(!involvedCompanies.isNullOrEmpty())

        GenericListInflater(inflater).inflate(
            findViewById<LinearLayout>(R.id.involvedCompaniesList),
            involvedCompanies,
            EventInvolvedCompanyBinder
        )

        val involvedPeople = details.involvedPeople

        mainLayout.childrenWithTag("involvedPeople").visibleOrGone(!involvedPeople.isNullOrEmpty())

        GenericListInflater(inflater).inflate(
            findViewById<LinearLayout>(R.id.involvedPeopleList),
            involvedPeople,
            EventInvolvedPersonBinder
        )


        val recommendations = details.recommendations

        mainLayout.childrenWithTag("recommendations").visibleOrGone(!recommendations.isNullOrEmpty())

        // Each row joins the audience label and the description with a colon and space, through
        // joinNotNullOrBlank.
        GenericListInflater(inflater).inflate(
            findViewById<LinearLayout>(R.id.recommendationsList),
                recommendations
        ) { recommendation, view ->
            val recommendationName = listOf(
                    recommendation.audience?.let { getString(it.stringResource()) } ,
                    recommendation.description
            ).joinNotNullOrBlank(": ")

            view.apply {
                findViewById<TextView>(R.id.textView).text = recommendationName
            }
        }

        // Sets up the map here only if its artists already exist; otherwise onArtistsReady does it
        // later, finding the event now set.
        if (mapBaseFragment.artistsCreated()) {
            val mapArtist = mapBaseFragment.mapArtist
            val dialogArtist = mapBaseFragment.dialogArtist

            val uiSettings = mapBaseFragment.map.uiSettings
            uiSettings.isScrollGesturesEnabled = false
            uiSettings.isRotateGesturesEnabled = false
            uiSettings.isZoomGesturesEnabled = false

            val dle = DialogLocationDetail(dialogArtist)
            dle.setEvent(event)
            dle.setCloseable(false)
            dle.onClick = {
                launchLocationDetail()
            }
            dle.show()

            mapArtist.add(event)
            mapArtist.moveTo(event, zoom = true, animate = false)
            mapArtist.constrainCameraToItems()
            mapArtist.onClick = {
                if (it is Event) {
                    launchLocationDetail()
                }
            }
        }

        // Edit is shown and enabled only when both the event's rules and the launch flag allow it.
        findViewById<ImageButton>(R.id.editButton).isEnabled = canEdit()
        findViewById<ImageButton>(R.id.editButton).visibleOrGone(canEdit())

        // Report needs a logged-in user and a published event. In the CUSTOMER app, download also
        // needs the user's business client name among the event's involved company names; every
        // other app allows it.
        val showReportButton = persistenceServices.user != null && event.isPublished
        val showDownloadButton = if (BaseApplication.instance.app == App.CUSTOMER) {
            val user = PersistenceServices.getInstance().user
            val userCompanyName = user?.general?.businessClientName

            event.involvedCompanyNames.contains(userCompanyName)
        } else true

        setReportableDownloadable(reportable = showReportButton, downloadable = showDownloadButton)

        // Shown when the event has a separate published version, which the button opens.
        findViewById<TextView>(R.id.viewPublishedButton).visibleOrGone(event.hasAndIsNotPublishedVersion())

        val user = persistenceServices.user

        // Operations are seen by supervisors, managers and security company managers. Approve or
        // reject needs READY_FOR_APPROVAL, publish needs DRAFT or UPDATED, and both need a
        // manager, a security company manager, or a supervisor on INTERNAL distribution. A
        // supervisor on MANAGER distribution with a draft sees no publish button.
        val canSeeOperations = (user?.isSupervisor == true || user?.isManager == true || user?.isSecurityCompanyManager == true)
        val isManagerOrSecurityManager = user?.isManager == true || user?.isSecurityCompanyManager == true
        val isSupervisor = user?.isSupervisor == true

        val distributionType = event.publishing?.distribution
        val isInternalDistribution = distributionType == Event.Publishing.Distribution.INTERNAL
        val status = event.publishing?.currentStatus
        val isReadyForApproval = status == Event.Publishing.Status.READY_FOR_APPROVAL
        val isDraft = status == Event.Publishing.Status.DRAFT || status == Event.Publishing.Status.UPDATED

        findViewById<LinearLayout>(R.id.operationalLayout).visibleOrGone(canSeeOperations)
        findViewById<LinearLayout>(R.id.acceptOrRejectLayout).visibleOrGone(isReadyForApproval && (isManagerOrSecurityManager || (isSupervisor && isInternalDistribution)))
        findViewById<Button>(R.id.publishButton).visibleOrGone(isDraft && (isManagerOrSecurityManager || (isSupervisor && isInternalDistribution)))

        // Shows the none label when there are no tasks, else the plural label with the count, for
        // example 3 tasks gives the plural string filled with 3.
        findViewById<TextView>(R.id.followUpTasksTextView).setTextOrGone(
            if (event.followupTasks.isNullOrEmpty())
                getString(R.string.label_no_follow_up_tasks)
            else
                getString(R.string.follow_up_tasks_plural_label, event.followupTasks.size)
        )

        findViewById<TextView>(R.id.followUpIncidentsTextView).setTextOrGone(
                if (event.followupEvents.isNullOrEmpty())
                    getString(R.string.label_no_follow_up_incidents)
                else
                    getString(R.string.follow_up_reports_plural_label, event.followupEvents.size)
        )

        // Falls back to a dash when no one is assigned.
        findViewById<TextView>(R.id.assigneeTextView).text = event.operational?.assignedTo?.displayName() ?: "-"

        findViewById<TextView>(R.id.distributionTextView2).text = distributionType?.let { getString(it.stringResource()) } ?: "-"
    }

    /**
     * Chooses between the lone and paired report buttons. Reportable and not downloadable shows
     * only the lone button; both true shows the pair plus download, with download also needing a
     * login; neither shows nothing.
     */
    private fun setReportableDownloadable(reportable: Boolean, downloadable: Boolean) {
        findViewById<Button>(R.id.reportButtonLone).visibleOrGone(reportable && !downloadable)
        findViewById<Button>(R.id.reportButtonPair).visibleOrGone(reportable && downloadable)
        findViewById<Button>(R.id.downloadButton).visibleOrGone(downloadable && PersistenceServices.getInstance().isLoggedIn)
    }

    /**
     * Opens the location screen for the stored event; used by both the dialog and the map marker.
     */
    private fun launchLocationDetail() {
        LocationDetailActivity.Builder(event).startFrom(this)
    }

    /**
     * Sends the event id with the device's default time zone id; nothing is sent when the event
     * has no id.
     */
    private fun downloadEvent() {
        event.general?.id?.also { eventId ->
            networkServices.eventsAPI.getDownloadUrl(eventId, TimeZone.getDefault().id)
                    .subscribeOnceUI { result ->
                        result.onSuccess(DownloadSuccess(this))
                        result.onError(DownloadError(this))
                    }
        }
    }

    /**
     * If another event is already being edited in EventManager, the user must confirm discarding
     * it first; cancel closes the dialog and keeps it.
     */
    private fun editEvent() {
        val eventManager = EventManager.getInstance()

        if (eventManager.activeEvent == null) {
            reallyEditEvent()
        } else {
            DialogActivity.OldBuilder().apply {
                title = getString(R.string.label_confirm_discard)
                message = getString(R.string.message_confirm_discard)
                negativeString = getString(R.string.cancel_action)
                negativeAction = {
                    it.close()
                }
                positiveString = getString(R.string.discard_action)
                positiveAction = {
                    reallyEditEvent()
                    it.close()
                }
            }.startFrom(this)
        }
    }

    /**
     * The event becomes EventManager's active event before the report screen is launched, so that
     * screen can start from it.
     */
    private fun reallyEditEvent() {
        EventManager.getInstance().activeEvent = event
        BaseApplication.instance.launchIncidentReportActivity(this)
    }

    /**
     * eventId is required, event is only used when offline, and canEdit defaults to true; a false
     * value blocks every editing action here.
     */
    class Builder(
            val eventId: String,
            val event: Event? = null,
            val canEdit: Boolean = true
    ) : BuiltActivity.BuilderFor<EventActivity>(EventActivity::class.java)

    /**
     * Builds one MediaFragment per media item, taking the item count from the media field at the
     * time the pager asks.
     */
    private inner class MediaPagerAdapter : FragmentStateAdapter(this@EventActivity) {
        override fun getItemCount() = media.size

        override fun createFragment(position: Int): MediaFragment {
            return MediaFragment(media[position])
        }
    }

    /**
     * Requires both the event's own edit rule for this app and user, and the Builder flag; it
     * reads event, so it must not run before setEvent.
     */
    private fun canEdit(): Boolean {
        val builder = superBuilder as Builder

        return event.canEditWith(BaseApplication.instance.app, PersistenceServices.getInstance().user)
                && builder.canEdit
    }

    /**
     * Opens a picker seeded with the current tasks. On save each new task is submitted, the screen
     * redraws from a copy holding the new list, and that updated event is then sent with putEvent,
     * because setEvent has already replaced the field; only errors are reported.
     */
    private fun followUpTasks() {
        if (!canEdit()) return

        val tasks = event.followupTasks ?: listOf()

        AddItemsActivity.forFollowUpTask(tasks)
                .apply {
                    onSave = { newTasks, _ ->
                        val deferreds = newTasks.map {
                            TaskManager.getInstance().submitTask(it)
                        }

                        setEvent(event.copy(followupTasks = newTasks))


                        event.general?.id?.also { eventId ->
                            networkServices.eventsAPI.putEvent(eventId, event)
                                    .subscribeOnceUI { result ->
                                        result.onError {
                                            showSnackBar(it.localizedMessage)
                                        }
                                    }
                        }
                    }
                }.startFrom(this)
    }

    /**
     * Refuses with a snackbar while EventManager is not synced; otherwise fetches the event again
     * by id and passes the result to the same handlers fetchEvent uses.
     */
    private fun followUpIncidents() {
        if (!canEdit()) return

        event.general?.id?.also { id ->
            if (!EventManager.getInstance().isSynced()) {
                showSnackBar(getString(R.string.error_events_upload_must_finish_before_change_followup))
                return
            }

            networkServices.eventsAPI.getEventWithId(id)
                    .subscribeOnceUI { result ->
                        result.onSuccess(FetchEventSuccess(this))
                        result.onError(FetchEventError(this))
                    }
        }
    }

    /**
     * Candidates are users who are responders, supervisors, managers or security company managers.
     * Search matches display names ignoring case, rows show name, role and photo, and the first
     * chosen user is assigned.
     */
    private fun assignEvent() {
        if (!canEdit()) return

        val users = UserManager.getInstance().users.filter {
            it.isResponder || it.isSupervisor || it.isManager || it.isSecurityCompanyManager
        }

        PickItemActivity.WithChoices(users).apply {
            title = getString(R.string.select_assignee_action)
            matchesText = { user, text -> user.displayName().contains(text, ignoreCase = true) }
            adapter = { it.displayName() }
            subTextAdapter = { getString(it.roleStringResource()) }
            imageAdapter = { it.general?.photoUrl }
            onSuccess = {
                reallyAssignEvent(chosen.first())
            }
        }.startFrom(this)
    }

    private fun reallyAssignEvent(user: User) {
        // Nothing is sent when the event has no id.
        event.general?.id?.also {
            val name = user.displayName()

            networkServices.eventsAPI.assignEvent(it, user)
                    .subscribeOnceUI { result ->

                        // On success the snackbar names the assignee, captured before the request.
                        result.onSuccess(ReallyAssignSuccess(this, name))
                        result.onError(ReallyAssignError(this))
                    }
        }
    }

    /**
     * Stops when editing is not allowed, no user is logged in, or the event has no category. The
     * choices are all distributions except CLIENT_CONTACT, and PUBLIC is also removed when the
     * category has products; a supervisor is offered only MANAGER, whatever the category.
     */
    private fun changeDistribution() {
        if (!canEdit()) return

        val user = persistenceServices.user ?: return

        event.general?.category?.also { category ->
            val products = StaticData.instance.productsForCategory(category)
            val allDistributionTypes = Event.Publishing.Distribution.values().toList() - Event.Publishing.Distribution.CLIENT_CONTACT
            val hasProducts = products.isNotEmpty()

            val distributionTypes = if (hasProducts) {
                allDistributionTypes - Event.Publishing.Distribution.PUBLIC
            } else {
                allDistributionTypes
            }.let {
                if (user.isSupervisor) {
                    listOf(Event.Publishing.Distribution.MANAGER)
                } else {
                    it
                }
            }

            val pickItemActivityBuilder = PickItemActivity.WithChoices(distributionTypes)
            pickItemActivityBuilder.title = getString(R.string.picker_label_select_distribution)
            pickItemActivityBuilder.adapter = { getString(it.stringResource()) }
            pickItemActivityBuilder.onSuccess = {
                val distribution = pickItemActivityBuilder.chosen.first()
                reallyChangeDistribution(distribution)
            }
            pickItemActivityBuilder.startFrom(this)
        }
    }

    /**
     * Sends the picked distribution wrapped in a DistributionRequest; the handlers receive this
     * activity.
     */
    private fun reallyChangeDistribution(distribution: Event.Publishing.Distribution) {
        event.general?.id?.also { id ->

            networkServices.eventsAPI.changeDistribution(id, DistributionRequest(distribution))
                    .subscribeOnceUI { result ->
                        result.onSuccess(DistributionChangedSuccess(this))
                        result.onError(DistributionChangedError(this))

                    }
        }
    }

    /**
     * Used by both approve and publish. The return inside also exits the whole method, so nothing
     * is sent without a logged-in user or without an event id.
     */
    private fun approveEvent() {
        event.general?.id?.also { id ->
            val user = persistenceServices.user ?: return

            networkServices.eventsAPI.approveEvent(id, user)
                    .subscribeOnceUI { result ->
                        result.onSuccess(ApproveEventSuccess(this))
                        result.onError(ApproveEventError(this))
                    }
        }
    }

    /**
     * Same checks as approveEvent: it needs an event id and a logged-in user, then sends the
     * reject request with that user.
     */
    private fun rejectEvent() {
        event.general?.id?.also { id ->
           val user = persistenceServices.user ?: return

            networkServices.eventsAPI.rejectEvent(id, user)
                    .subscribeOnceUI { result ->
                        result.onSuccess(RejectEventSuccess(this))
                        result.onError(RejectEventError(this))
                    }
        }
    }
}
