/*
 * Translates a UserMessage's priority and service into drawable and string resource ids for
 * showing the message and its dialog buttons.
 */
package com.pelvovik.core.android.model.extensions

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.UserMessage

/**
 * H and M get their own icons; any other priority shows the low-priority icon.
 */
@DrawableRes
fun UserMessage.Priority(): Int =
    when(priority){
        UserMessage.Priority.H -> R.drawable.icon_high_priority
        UserMessage.Priority.M -> R.drawable.icon_medium_priority
        else -> R.drawable.icon_low_priority
    }

/**
 * TASK and ASSETS get their own labels; any other service uses the shared empty-button string.
 */
@StringRes
fun UserMessage.positiveButtonStringResource(): Int =
    when(service){
        UserMessage.Service.TASK -> R.string.accept_action
        UserMessage.Service.ASSETS -> R.string.labels_label_label_action_view
        else -> R.string.messages_dialog_message_button_empty
    }

/**
 * Pairs with the positive label above, so other services get the same empty string on both
 * buttons.
 */
@StringRes
fun UserMessage.negativeButtonStringResource(): Int =
    when(service){
        UserMessage.Service.TASK -> R.string.decline_action
        UserMessage.Service.ASSETS -> R.string.action_close
        else -> R.string.messages_dialog_message_button_empty
    }
