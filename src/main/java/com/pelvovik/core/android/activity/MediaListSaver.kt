package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

/**
 * [MediaListSaver] is a [Function2] that takes a [AddItemsActivity] and a [List] of
 * [Event.Details.MediaItem] as parameters and returns type Unit.
 *
 * Opens [EventMediaActivity] with the given list; each saved media item is added to the [AddItemsActivity].
 */
internal object MediaListSaver : (
        AddItemsActivity<Event.Details.MediaItem>,
        List<Event.Details.MediaItem>
) -> Unit {
    /**
     * The incoming list is handed to the media screen as is, and each save adds just one item, so
     * the list grows through addItem rather than being replaced.
     */
    override fun invoke(
        aia: AddItemsActivity<Event.Details.MediaItem>,
        items: List<Event.Details.MediaItem>
    ) {
        // A null argument to the builder is passed on unchanged; the editor opens with no single
        // media item preset.
        with(EventMediaActivity.Builder(null)) {
            // This builder is used to start [EventMediaActivity].
            saveCallback = { item -> // Set the save callback.
                item?.let(aia::addItem) // If an item is saved, add it to the current list.
            }
            // Title suggestion is turned off for media picked from this list.
            suggestTitle = false // Set the suggested title to false.
            mediaList = items // Set the list of media items.
            // The activity that receives saved items is also the one that starts the screen, so
            // the callback adds to the list the user came from.
            startFrom(aia) // Start the activity from the AddItemsActivity.
        }
    }
}
