/*
 * Hosts a screen for writing a short incident report: pick an incident type from an icon row,
 * attach images and one audio recording, and fill in free-text description fields before
 * submitting. The draft lives in `event`, and every change goes through setEvent, which stores it,
 * mirrors it into EventManager.activeEvent and re-renders the screen through update.
 * configureIcons must fill `incidents` before the first setEvent, because update draws the type
 * icons from that list. On submit, getEntireEvent builds a new Event from the draft plus the
 * current user, location and distribution, and passes it either to Builder.onSave or to
 * EventManager.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.children
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogDiscardOrSave
import com.pelvovik.core.android.fragment.AudioRecorderFragment
import com.pelvovik.core.android.helper.AutoFitGridRecyclerView
import com.pelvovik.core.android.helper.MediaAdapter
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Event.Details.MediaItem
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.service.EventManager
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone
import java.util.UUID

/**
 * The activity's own state is the draft `event`, the `incidents` list and the `additionalCategory`
 * flag; views are always redrawn from these in update rather than edited directly.
 */
class IncidentReportLiteActivity : BuiltActivity() {
    /**
     * Assigned in onCreate before the first setEvent, because update reads and replaces its media
     * list.
     */
    private lateinit var mediaAdapter: MediaAdapter
    /**
     * Taken from the layout in onCreate; update pushes the draft's audio item into it, and its
     * mediaItemChanged stream writes recordings back into the draft.
     */
    lateinit var audioFragment: AudioRecorderFragment
    private val locationManager =  LocationManager.getInstance()
    private val eventManager = EventManager.getInstance()
    @JvmField
    var event = emptyEvent()
    private val app = BaseApplication.instance.app

    // Empty until configureIcons finds the user's or company's services; without any, no type icon shows.
    var incidents : List<StaticData.ServiceEvent> = emptyList()

    /**
     * The order here matters: the views and fragment are bound first, then the icons are loaded,
     * and only then is the first draft set, so the first update has everything it reads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incident_report_lite)
        
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        appStatePolicy = SRBaseActivity.AppStatePolicy.ALLOW
        // The cast throws if the layout's audioFragment is not an AudioRecorderFragment; it must
        // be assigned before update can run.
        audioFragment = supportFragmentManager.findFragmentById(R.id.audioFragment) as AudioRecorderFragment

        // On each recording change, the media list is rebuilt as all current images plus the
        // fragment's current audio item, so any earlier audio item is dropped and at most one
        // audio item stays.
        audioFragment.mediaItemChanged.subscribeUI {
            val activeEvent = event
            val activeDetails = activeEvent.details
            val activeMediaItems = activeDetails?.media ?: listOf()
            val activePhotoItems = activeMediaItems.filter {
                it.mediaType == MediaItem.Type.IMAGE
            }
            audioFragment.mediaItem?.let { mediaItem ->
                mediaItem.name = "Audio ${activeMediaItems.filter { it.mediaType == MediaItem.Type.AUDIO }.size + 1}"
            }
            val updatedMediaItems = (audioFragment.mediaItem?.let {
                activePhotoItems + it
            } ?: activePhotoItems).takeIf {
                it.isNotEmpty()
            }

            setEvent(activeEvent.copy(
                details = activeDetails?.copy(media = updatedMediaItems)
            ))
        }

        // Every adapter callback routes back into seeImage, deleteImage or addImage, and each of
        // those changes the draft only through setEvent; the adapter's list itself is replaced in
        // update.
        mediaAdapter = MediaAdapter().apply {
            capacity = 3
            isEditable = true
            onClick = { seeImage(it) }
            onDelete = { deleteImage(it) }
            onAdd = { addImage() }
        }
        findViewById<AutoFitGridRecyclerView>(R.id.recyclerView).adapter = mediaAdapter
        (superBuilder as Builder).let { builder ->
            configureIcons() // incidents must be loaded before setEvent triggers update()
            bindEditActions()
            // The draft comes from the builder's event first, then from a draft still held by
            // EventManager, and otherwise the blank draft, so a draft kept by "save" on back press
            // is picked up again here.
            val eventOfPromise = builder.event
                ?: eventManager.activeEvent
                ?: event
            setEvent(eventOfPromise)

            // The builder is read again at click time, and the event is assembled fresh at that
            // moment, so it includes the latest edits, user and location.
            findViewById<ImageButton>(R.id.submitButton).setOnClickListener {
                val currentBuilder = superBuilder as Builder
                val entireEvent = getEntireEvent()
                // A caller-supplied onSave replaces the default saving completely; without it, any
                // follow-up events are added to EventManager before the main event.
                currentBuilder.onSave?.invoke(entireEvent) ?: run {
                    entireEvent.followupEvents?.let { followupEvents ->
                        followupEvents.forEach { eventManager.addEvent(it) }
                    }
                    eventManager.addEvent(entireEvent)
                }
                // Clearing the active draft means the next time this screen opens it falls back to
                // a blank draft.
                eventManager.activeEvent = null
                // The 100 ms delay gives the save a moment before the completion dialog shows;
                // the screen closes with it.
                after(100) { ShowCompletedImageDialog(this)() }
            }
            // The info buttons tagged "infoButton" are shown only in the CUSTOMER app and hidden
            // in every other app.
            findViewById<ScrollView>(R.id.main_layout).childrenWithTag("infoButton").visibleOrGone(app == App.CUSTOMER)
            // Each info button opens a dialog that pairs a field's label with its explanatory
            // blurb; the six handlers differ only in their strings.
            findViewById<ImageView>(R.id.infoWhatHappenedButton).setOnClickListener {
                DialogActivity.OldBuilder().apply {
                    title = getString(R.string.what_happened_label)
                    message = getString(R.string.public_incident_report_blurb_what_happened_label)
                }.startFrom(this)
            }
            findViewById<ImageView>(R.id.infoWhereHappenedButton).setOnClickListener {
                DialogActivity.OldBuilder().apply {
                    title = getString(R.string.where_happened_label)
                    message = getString(R.string.public_incident_report_blurb_where_happened_label)
                }.startFrom(this)
            }
            findViewById<ImageView>(R.id.infoWhenHappenedButton).setOnClickListener {
                DialogActivity.OldBuilder().apply {
                    title = getString(R.string.when_happened_label)
                    message = getString(R.string.public_incident_report_blurb_when_happened_label)
                }.startFrom(this)
            }
            findViewById<ImageView>(R.id.infoHowHappenButton).setOnClickListener {
                DialogActivity.OldBuilder().apply {
                    title = getString(R.string.how_happened_label)
                    message = getString(R.string.public_incident_report_blurb_how_happened_label)
                }.startFrom(this)
            }
            findViewById<ImageView>(R.id.infoWhyHappenButton).setOnClickListener {
                DialogActivity.OldBuilder().apply {
                    title = getString(R.string.why_happened_label)
                    message = getString(R.string.public_incident_report_blurb_why_happened_label)
                }.startFrom(this)
            }
            findViewById<ImageView>(R.id.infoWhoHappenButton).setOnClickListener {
                DialogActivity.OldBuilder().apply {
                    title = getString(R.string.public_incident_report_blurb_who_happen_title)
                    message = getString(R.string.public_incident_report_blurb_who_happened_label)
                }.startFrom(this)
            }
            // Without a security company, or with one lacking enhanced simple reporting, the six
            // structured question sections are hidden and only the public description remains;
            // with enhanced reporting, the public description is hidden and the six questions are
            // shown instead.
            RegionManager.getInstance().securityCompany?.let {
                if (!it.hasEnhancedSimpleReporting()) {
                    findViewById<ScrollView>(R.id.main_layout).childrenWithTag("howHappen").visibleOrGone(false)
                    findViewById<ScrollView>(R.id.main_layout).childrenWithTag("whyHappen").visibleOrGone(false)
                    findViewById<ScrollView>(R.id.main_layout).childrenWithTag("whoHappen").visibleOrGone(false)
                    findViewById<ScrollView>(R.id.main_layout).childrenWithTag("whatHappened").visibleOrGone(false)
                    findViewById<ScrollView>(R.id.main_layout).childrenWithTag("whenHappened").visibleOrGone(false)
                    findViewById<ScrollView>(R.id.main_layout).childrenWithTag("whereHappened").visibleOrGone(false)
                } else {
                    findViewById<ScrollView>(R.id.main_layout).childrenWithTag("publicDescription").visibleOrGone(false)
                }
            } ?: run {
                // If there is no Security Company.
                findViewById<ScrollView>(R.id.main_layout).childrenWithTag("howHappen").visibleOrGone(false)
                findViewById<ScrollView>(R.id.main_layout).childrenWithTag("whyHappen").visibleOrGone(false)
                findViewById<ScrollView>(R.id.main_layout).childrenWithTag("whoHappen").visibleOrGone(false)
                findViewById<ScrollView>(R.id.main_layout).childrenWithTag("whatHappened").visibleOrGone(false)
                findViewById<ScrollView>(R.id.main_layout).childrenWithTag("whenHappened").visibleOrGone(false)
                findViewById<ScrollView>(R.id.main_layout).childrenWithTag("whereHappened").visibleOrGone(false)
            }
        }
    }

    /**
     * The services list is chosen first: customers, and users whose service list is present but
     * empty, use the region's security company services, and everyone else uses their own. If the
     * chosen list is null, the method returns and `incidents` stays empty, so no type icons are
     * drawn.
     */
    private fun configureIcons() {
        val userServices = PersistenceServices.getInstance().user?.details?.services
        val regionServices = RegionManager.getInstance().securityCompany?.services

        val isCustomer = BaseApplication.instance.app == App.CUSTOMER
        // A null user service list does not count as empty here, so a non-customer user with no
        // stored services takes the null branch and returns.
        val iconsForCustomerOrAgent = if (isCustomer || userServices?.isEmpty() == true) {
            regionServices
        } else {
            userServices
        } ?: return

        val allAvailableServices = StaticData.instance.services
        // Static services are kept only when their id equals the name of one of the chosen
        // services.
        val validServices = allAvailableServices.filter { service ->
            iconsForCustomerOrAgent.any {
                it.name == service.id
            }
        }

        // Customers see only external events, and other apps see only non-external ones, including
        // those whose external flag is null.
        val incidents = validServices.flatMap { it.events }.filter {
            val isCustomerReport = (it.external != true && !isCustomer)
            val isPublicReport = (it.external == true && isCustomer)

            isCustomerReport || isPublicReport
        }
        // When several services offer the same type, only the first one keeps its icon and
        // category.
        this.incidents = incidents.distinctBy { it.type }
    }

    /**
     * Each call produces a different random id, with details, general and operational sections
     * present and _forCreation set.
     */
    private fun emptyEvent(): Event {
        return Event(
                details = Event.Details(),
                general = Event.General(
                        id = UUID.randomUUID().toString()
                ),
                operational = Event.Operational(),
                _forCreation = true
        )
    }

    /**
     * An unchanged draft closes straight away. Otherwise a bottom dialog offers discard, which
     * releases the recording and clears EventManager's draft, or save, which only closes the
     * screen and leaves the draft in EventManager for onCreate to restore next time.
     */
    override fun onBackPressed() {
        if (event == emptyEvent()) {
            audioFragment.releaseMedia()
            EventManager.getInstance().activeEvent = null
            finish()
        } else {
            DialogActivity.Builder().apply {
                onDialogArtistReady = { artist ->
                    val dialog = DialogDiscardOrSave(artist)
                    dialog.discardAction = {
                        audioFragment.releaseMedia()
                        eventManager.activeEvent = null
                        finish()
                    }
                    dialog.saveAction = {
                        finish()
                    }
                    dialog.show()
                }
                gravity = Gravity.BOTTOM
                matchParent = true
                backAllowed = true
            }.startFrom(this)
        }
    }

    /**
     * Each description row opens a long-text editor seeded with the current text, or an empty
     * string when there is none; the saved text is written back through updateDescriptions, which
     * triggers a redraw.
     */
    private fun bindEditActions() {
        findViewById<LinearLayout>(R.id.publicDescriptionLayout).setOnClickListener {
            val descriptions = event.general?.descriptions
            val publicDescriptionTemplate = descriptions?.publicDescription ?: ""

            EditItemActivity.forLongString(R.string.public_description_label, publicDescriptionTemplate, 500).apply {
                onSave = { text -> updateDescriptions { it.copy(publicDescription = text) } }
            }.startFrom(this)
        }

        findViewById<LinearLayout>(R.id.whatHappenedLayout).setOnClickListener {
            val descriptions = event.general?.descriptions
            val publicDescriptionTemplate = descriptions?.whatHappened ?: ""

            EditItemActivity.forLongString(R.string.what_happened_label, publicDescriptionTemplate, 500).apply {
                onSave = { text -> updateDescriptions { it.copy(whatHappened = text) } }
            }.startFrom(this)
        }

        findViewById<LinearLayout>(R.id.whereHappenedLayout).setOnClickListener {
            val descriptions = event.general?.descriptions
            val publicDescriptionTemplate = descriptions?.whereHappened ?: ""

            EditItemActivity.forLongString(R.string.where_happened_label, publicDescriptionTemplate, 500).apply {
                onSave = { text -> updateDescriptions { it.copy(whereHappened = text) } }
            }.startFrom(this)
        }

        findViewById<LinearLayout>(R.id.whenHappenedLayout).setOnClickListener {
            val descriptions = event.general?.descriptions
            val publicDescriptionTemplate = descriptions?.whenHappened ?: ""

            EditItemActivity.forLongString(R.string.when_happened_label, publicDescriptionTemplate, 500).apply {
                onSave = { text -> updateDescriptions { it.copy(whenHappened = text) } }
            }.startFrom(this)
        }

        findViewById<LinearLayout>(R.id.howHappenLayout).setOnClickListener {
            val descriptions = event.general?.descriptions
            val publicDescriptionTemplate = descriptions?.howHappened ?: ""

            EditItemActivity.forLongString(R.string.how_happened_label, publicDescriptionTemplate, 500).apply {
                onSave = { text -> updateDescriptions { it.copy(howHappened = text) } }
            }.startFrom(this)
        }

        findViewById<LinearLayout>(R.id.whyHappenLayout).setOnClickListener {
            val descriptions = event.general?.descriptions
            val publicDescriptionTemplate = descriptions?.whyHappened ?: ""

            EditItemActivity.forLongString(R.string.why_happened_label, publicDescriptionTemplate, 500).apply {
                onSave = { text -> updateDescriptions { it.copy(whyHappened = text) } }
            }.startFrom(this)
        }

        findViewById<LinearLayout>(R.id.whoHappenLayout).setOnClickListener {
            val descriptions = event.general?.descriptions
            val publicDescriptionTemplate = descriptions?.whoHappened ?: ""

            EditItemActivity.forLongString(R.string.title_who_happened, publicDescriptionTemplate, 500).apply {
                onSave = { text -> updateDescriptions { it.copy(whoHappened = text) } }
            }.startFrom(this)
        }
    }

    /**
     * Only the one field that the change function alters is replaced; the other descriptions are
     * copied unchanged.
     */
    private fun updateDescriptions(change: (Event.General.Descriptions) -> Event.General.Descriptions) {
        // An event with no general section gets one to hold the descriptions.
        val general = event.general ?: Event.General()
        setEvent(event.copy(general = general.copy(
            descriptions = change(general.descriptions ?: Event.General.Descriptions())
        )))
    }

    /**
     * The viewer receives both the item's URL and its base64 data, so images stored either way can
     * be shown.
     */
    private fun seeImage(mediaItem: MediaItem) {
        BiggerPhotoActivity.Builder(mediaItem.url, mediaItem.base64).startFrom(this)
    }

    /**
     * minus removes only the first item equal to the one passed. The result stays an empty list
     * rather than null, unlike the audio path, and nothing is stored when details is null.
     */
    private fun deleteImage(mediaItem: MediaItem) {
        val activeEvent = event
        val activeDetails = activeEvent.details
        val activeMedia = activeDetails?.media ?: arrayListOf()
        val newMediaItems = activeMedia.minus(mediaItem)
        setEvent(activeEvent.copy(
            details = activeDetails?.copy(media = newMediaItems)
        ))
    }

    /**
     * The picker crops to a square, and its output string becomes the new item's last constructor
     * argument. The new image is appended to the full media list so any audio item is kept, and it
     * is named from the current image count: with two images it becomes "Image 3".
     */
    private fun addImage() {
        PickImageActivity.Builder().apply {
            cropAsSquareNotRectangle = true
            outputString = {
                val activeEvent = event
                val activeDetails = activeEvent.details
                val activeMedia = activeDetails?.media ?: arrayListOf()
                val activePhotoItems = activeMedia.filter {
                    it.mediaType == MediaItem.Type.IMAGE
                }
                val updatedMediaItems = activeMedia + (MediaItem(
                        MediaItem.Type.IMAGE,
                        "Image ${activePhotoItems.size + 1}",
                        null,
                        null,
                        it
                ))
                setEvent(activeEvent.copy(details = activeDetails?.copy(
                        media = updatedMediaItems
                )))
            }
        }.startFrom(this)
    }

    /**
     * Every change to the draft passes through here. update touches views, so it is posted with
     * runOnUiThread, which runs it at once when already on the UI thread.
     */
    internal fun setEvent(event: Event) {
        this.event = event
        eventManager.activeEvent = event
        runOnUiThread {
            update()
        }
    }

    /**
     * True when the selected type lies beyond the four icons shown directly, so the ellipsis icon
     * is drawn as selected.
     */
    var additionalCategory = false

    /**
     * With incidents at indexes 0 to 7, choosing index 6 sets the flag and choosing index 2 clears
     * it; a choice not found in the list gives -1, which also clears it. If the draft has no
     * general section, the category and type are not stored.
     */
    internal fun setCategoryType(chosen: StaticData.ServiceEvent) {
        additionalCategory = incidents.indexOf(chosen) >= 4

        event.let { event ->
            setEvent(event.copy(
                general = event.general?.copy(category = chosen.category, type = chosen.type)
            ))
        }
    }

    /**
     * Rebuilds the whole screen from `event`: the audio fragment, the image grid, the type icons,
     * the description texts and the submit button's enabled state.
     */
    private fun update() {
        val eventDetails = event.details
        val eventMedia = eventDetails?.media ?: listOf()
        val eventImages = eventMedia.filter {
            it.mediaType == MediaItem.Type.IMAGE
        }
        val eventAudio = eventMedia.firstOrNull {
            it.mediaType == MediaItem.Type.AUDIO
        }

        // Only the first audio item is pushed to the fragment; when the draft has none, the
        // fragment keeps whatever item it already holds.
        if (eventAudio != null) {
            audioFragment.mediaItem = eventAudio
        }

        // The adapter is reset only when the image list actually differs, which avoids a full
        // rebind on edits that touch only text.
        if (mediaAdapter.media != eventImages) {
            mediaAdapter.media = eventImages
            mediaAdapter.notifyDataSetChanged()
        }

        val category = event.general?.category
        val type = event.general?.type
        // With more than five incidents, slots 0 to 3 show the first four types and slot 4 becomes
        // an ellipsis that opens the full picker. With five or fewer, slot i shows incidents[i],
        // and empty slots become invisible: three incidents and five slots leave slots 3 and 4
        // blank but still taking up space.
        findViewById<LinearLayout>(R.id.typeLayout).children.filterIsInstance<ImageView>().forEachIndexed { i, it ->
            if (incidents.size > 5) {
                if (i == 4) {
                    // Ellipsis
                    it.setImageResource(R.drawable.icon_ellipsis)
                    // The ellipsis is marked as selected when the chosen type was picked from the
                    // list rather than from one of the four icons.
                    it.isSelected = additionalCategory

                    it.setOnClickListener {
                        additionalCategory = true
                        loadChoices { chosen -> setCategoryType(chosen)}
                    }
                } else {
                    // An Icon
                    it.glideBind(incidents[i].icon, this, R.drawable.placeholder_image)
                    // An icon counts as selected only when both the category and the type of the
                    // draft match it.
                    it.isSelected = category == incidents[i].category && type == incidents[i].type
                    it.setOnClickListener {
                        additionalCategory = false
                        event.let { event ->
                            setEvent(event.copy(
                                general = event.general?.copy(
                                    category = incidents[i].category,
                                    type = incidents[i].type
                                )
                            ))
                        }
                    }
                }
            } else if (i < incidents.size) {
                it.glideBind(incidents[i].icon, this, R.drawable.placeholder_image)
                it.isSelected = category == incidents[i].category && type == incidents[i].type
                it.setOnClickListener {
                    additionalCategory = false
                    event.let { event ->
                        setEvent(event.copy(
                            general = event.general?.copy(
                                category = incidents[i].category,
                                type = incidents[i].type
                            )
                        ))
                    }
                }
            } else {
                it.visibility = View.INVISIBLE
            }
        }

        val descriptions = event.general?.descriptions
        val publicDescriptionText = descriptions?.publicDescription
        val whatHappenedText = descriptions?.whatHappened
        val whereHappenedText = descriptions?.whereHappened
        val whenHappenedText = descriptions?.whenHappened
        val howHappenedText = descriptions?.howHappened
        val whyHappenedText = descriptions?.whyHappened
        val whoHappenedText = descriptions?.whoHappened

        findViewById<TextView>(R.id.publicDescriptionTextView).setTextOrGone(publicDescriptionText)
        findViewById<TextView>(R.id.whatHappenedTextView).setTextOrGone(whatHappenedText)
        findViewById<TextView>(R.id.whereHappenedTextView).setTextOrGone(whereHappenedText)
        findViewById<TextView>(R.id.whenHappenedTextView).setTextOrGone(whenHappenedText)
        findViewById<TextView>(R.id.howHappenTextView).setTextOrGone(howHappenedText)
        findViewById<TextView>(R.id.whyHappenTextView).setTextOrGone(whyHappenedText)
        findViewById<TextView>(R.id.whoHappenTextView).setTextOrGone(whoHappenedText)

        // Submitting needs a chosen type plus at least one media item or one non-blank
        // description. For example, a type with only a who-happened text of "x" enables the
        // button, while a text of spaces does not.
        findViewById<ImageButton>(R.id.submitButton).isEnabled = type != null && (eventMedia.isNotEmpty()
                || !whatHappenedText.isNullOrBlank()
                || !howHappenedText.isNullOrBlank()
                || !publicDescriptionText.isNullOrBlank()
                || !whereHappenedText.isNullOrBlank()
                || !whenHappenedText.isNullOrBlank()
                || !whyHappenedText.isNullOrBlank()
                || !whoHappenedText.isNullOrBlank())
    }

    /**
     * The picker lists every incident, including those already shown as icons, each labelled
     * "category/type"; only the first chosen item is passed on.
     */
    private fun loadChoices(onChoose: (StaticData.ServiceEvent) -> Unit) {
        PickItemActivity.WithChoices(incidents).apply {
            title = "Categories/Types"
            adapter = { "${it.category}/${it.type}" }
            decorator = ChoiceItemBinder(this, this@IncidentReportLiteActivity)
            onSuccess = { onChoose(chosen.first()) }
        }.startFrom(this)
    }

    /**
     * A new Event is built rather than copying the draft, so only details, the rebuilt general
     * section, parentEventId, locations and a draft publishing section are passed; other draft
     * fields such as operational and _forCreation are not passed.
     */
    private fun getEntireEvent(): Event {
        var user = PersistenceServices.getInstance().user
        val isGuardApp = user?.isGuard ?: false
        val isCleanerApp = user?.isCleaner ?: false
        val isDriverApp = user?.isDriver ?: false
        val locations: List<Location>? = null
        // When a user is stored, it is replaced by the location manager's user with the current
        // location; for customers the security company id and name are cleared, so the event's
        // company fields come out null.
        user = user?.let {
            locationManager.myUserWithCurrentLocation().run {
                if (this.isCustomer) {
                    copy(general = general?.copy(
                        securityCompanyId = null,
                        securityCompanyName = null
                    ))
                } else {
                    this
                }
            }
        }
        val eventGeneral = event.general
        val createdOrigin = eventGeneral?.category
        val createdOriginType = eventGeneral?.type
        val eventGeneralDescriptions = eventGeneral?.descriptions
        val description = eventGeneralDescriptions?.publicDescription

        // Default the title to something generic.
        var title = if (isGuardApp || isCleanerApp || isDriverApp) {
            getString(R.string.label_no_description_provided)
        } else {
            getString(R.string.label_created_by_customer, createdOrigin, createdOriginType)
        }

        if (BaseApplication.instance.app == App.TASKER) {
            title = if (PersistenceServices.getInstance().isLoggedIn) {
                getString(R.string.created_by_full_name_label, createdOrigin, createdOriginType, PersistenceServices.getInstance().user?.displayName() ?: "")
            } else {
                getString(R.string.created_by_tasker_label, createdOrigin, createdOriginType)
            }
        }

        // Default the description to the title for guards and cleaners when none was given,
        // and to something generic when it is still blank.
        val publicDescription = if ((isGuardApp || isCleanerApp) && description == null) {
            title
        } else {
            description
        }
        val resolvedPublicDescription = if (publicDescription.isNullOrBlank()) {
            getString(R.string.label_no_description_provided)
        } else {
            publicDescription
        }
        val whatHappened = event.general?.descriptions?.whatHappened
        val whereHappened = event.general?.descriptions?.whereHappened
        val whenHappened = event.general?.descriptions?.whenHappened
        val whyHappened = event.general?.descriptions?.whyHappened
        val howHappened = event.general?.descriptions?.howHappened
        val whoHappened = event.general?.descriptions?.whoHappened
        val eventGeneralDescriptionsCopy = Event.General.Descriptions(
                whatHappened = whatHappened,
                whereHappened = whereHappened,
                whenHappened = whenHappened,
                whyHappened = whyHappened,
                howHappened = howHappened,
                whoHappened = whoHappened,
                publicDescription = resolvedPublicDescription
        )
        // The draft's own id is not reused: a logged-in user sends no id, and otherwise a new
        // random one is generated.
        val eventId: String? = if (PersistenceServices.getInstance().isLoggedIn) { null } else { UUID.randomUUID().toString() }
        val securityCompanyId = user?.general?.securityCompanyId
        val securityCompanyName = user?.general?.securityCompanyName
        val generalRegion = user?.general?.regionId
        val eventGeneralCopy = Event.General(
                category = createdOrigin,
                creator = user,
                descriptions = eventGeneralDescriptionsCopy,
                id = eventId,
                regionId = generalRegion,
                title = title,
                type = createdOriginType,
                securityCompanyId = securityCompanyId,
                securityCompanyName = securityCompanyName
        )
        val details = event.details
        // The category's distribution string is turned into an enum with valueOf, which throws
        // IllegalArgumentException for a string that does not name a constant; a null category or
        // string gives a null distribution.
        val stringDistribution = createdOrigin?.let {
            StaticData.instance.distributionForCategory(it)
        }
        val distribution = stringDistribution?.let {
            Event.Publishing.Distribution.valueOf(it)
        }

        // Override if Tasker was the app used to make the report.
        val modifiedDistribution = if (BaseApplication.instance.app == App.TASKER) { Event.Publishing.Distribution.PUBLIC } else { distribution }
        val publishing = Event.Publishing(
                currentStatus = Event.Publishing.Status.DRAFT,
                distribution = modifiedDistribution
        )
        // The current location becomes a one-element list; without one, `locations` is used
        // instead, and it is declared null above.
        val location = locationManager.myLocation?.let {
            listOf<Location>(it)
        } ?: locations
        val parentEventId = event.parentEventId
        return Event(
                details = details,
                general = eventGeneralCopy,
                parentEventId = parentEventId,
                locations = location,
                publishing = publishing
        )
    }

    /**
     * `event` seeds the draft that onCreate starts from, and `onSave`, when set, receives the
     * finished event in place of the default saving through EventManager.
     */
    class Builder : BuiltActivity.BuilderFor<IncidentReportLiteActivity>(IncidentReportLiteActivity::class.java) {
        var event: Event? = null
        var onSave: ((Event) -> Unit)? = null
    }
}
