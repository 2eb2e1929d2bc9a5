package com.pelvovik.core.android.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.service.ActivityManager

import java.util.Timer
import java.util.TimerTask

/**
 * Show [message] for [duration] (default LONG),
 * support action and callback for the snackbar
 */
fun View.showSnackBar(
        message: CharSequence,
        duration: Int = Snackbar.LENGTH_LONG,
        doWithSnackbar: (snackbar: Snackbar) -> Unit = {}
) {
    val snackbar: Snackbar = Snackbar.make(this, message, duration)
    doWithSnackbar(snackbar)
    snackbar.show()
}

/**
 * Hide the software keyboard in activity
 *
 */
fun Activity.hideSoftKeyboard() {
    // With no focused view a fresh View is used, whose window token is null.
    val view: View = currentFocus ?: View(this)
    val inputMethodManager: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * View extension function to set the view visible or gone
 */
fun View.visibleOrGone(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}

/**
 * View extension function to set the view visible or invisible
 */
fun View.visibleOrNot(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.INVISIBLE
}

/**
 * TextView extension function to set the text and show the textview, if the text is not null or empty
 */
fun TextView.setTextOrGone(string: String?) {
    text = string
    visibleOrGone(!string.isNullOrEmpty())
}

/**
 * TextView extension function to set the text and show the textview, if the text is not null or empty
 */
fun TextView.setTextOrNot(string: String?) {
    text = string
    visibleOrNot(!string.isNullOrEmpty())
}

/**
 * show error when [error] is not null and hide error when [error] is null
 */
fun TextInputLayout.showHideError(error: CharSequence?) {
    this.error = error
    // A null error also disables the error slot so its space is released.
    this.isErrorEnabled = error != null
}

inline fun TextView.doAfterFocusChanged(crossinline action: (hasFocus: Boolean) -> Unit) {
    setOnFocusChangeListener { _, hasFocus ->
        action(hasFocus)
    }
}

/**
 * Only VISIBLE direct children count; INVISIBLE and GONE are both skipped.
 */
fun ViewGroup.visibleChildCount(): Int {
    var count = 0
    for (child in children) {
        if (child.visibility == View.VISIBLE) count += 1
    }
    return count
}

fun TextView.setLinkSpan(links: Map<String, (View) -> Unit>, stylingFn: (TextPaint) -> Unit = {}) {
    val txt = text.toString()
    val spanTxt = SpannableStringBuilder(text)

    // Only the first occurrence of each link text is made clickable; names not found in the text
    // are dropped. Example: text "Read terms and terms", link "terms" spans 5 until 10.
    val ranges = links.mapNotNull { (linkName, cb) ->
        txt.indexOf(linkName).takeIf { i -> i != -1 }?.let { i ->
            i to i + linkName.length to cb
        }
    }

    ranges.forEach { (range, cb) ->
        spanTxt.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Cancelling pending input stops the click from also reaching the TextView's own
                // click handling.
                widget.cancelPendingInputEvents()
                cb(widget)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                stylingFn(ds)
            }
        }, range.first, range.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    text = spanTxt
    movementMethod = LinkMovementMethod.getInstance()
    // A transparent highlight hides the selection colour LinkMovementMethod paints while a link is
    // pressed.
    highlightColor = Color.TRANSPARENT
}

/**
 * Walks the whole subtree depth first; descendants come before the view itself in the result.
 */
fun View.childrenWithTag(needle: String): List<View> {
    val children = mutableListOf<View>()

    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            children.addAll(getChildAt(i).childrenWithTag(needle))
        }
    }

    val tag = this.tag as? String
    if (tag?.hasWord(needle) == true) {
        children.add(this)
    }
    return children
}
fun View.childTextViewsWithTag(needle: String): List<TextView> {
    val children = mutableListOf<TextView>()

    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            children.addAll(getChildAt(i).childTextViewsWithTag(needle))
        }
    }

    // Children are searched even when this view is not a TextView, so a non-matching container
    // still yields its matches.
    if (this !is TextView) return children

    val tag = this.tag as? String
    if (tag?.hasWord(needle) == true) {
        children.add(this)
    }
    return children
}
fun View.childButtonsWithTag(needle: String): List<Button> {
    val children = mutableListOf<Button>()

    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            children.addAll(getChildAt(i).childButtonsWithTag(needle))
        }
    }

    if (this !is Button) return children

    val tag = this.tag as? String
    if (tag?.hasWord(needle) == true) {
        children.add(this)
    }
    return children
}
fun View.childImageViewsWithTag(needle: String): List<ImageView> {
    val children = mutableListOf<ImageView>()

    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            children.addAll(getChildAt(i).childImageViewsWithTag(needle))
        }
    }

    if (this !is ImageView) return children

    val tag = this.tag as? String
    if (tag?.hasWord(needle) == true) {
        children.add(this)
    }
    return children
}

/**
 * Clears elevation on this view and every descendant.
 */
fun View.removeElevations() {
    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            getChildAt(i).removeElevations()
        }
    }
    ViewCompat.setElevation(this, 0F)
}

fun List<View>.visibleOrGone(how: Boolean) = forEach { it.visibleOrGone(how) }
fun List<View>.visibleOrNot(how: Boolean) = forEach { it.visibleOrNot(how) }

fun List<TextView>.setText(text: String?) = forEach { it.text = text }

/**
 * Pads with spaces and turns commas into spaces so only whole words match. Example: tag "a,bc"
 * becomes " a bc ", which holds " bc " but not " b ".
 */
fun String.hasWord(word: String): Boolean = (" $this ").replace(",", " ").contains(" $word ")

/**
 * The lambda is posted to the UI thread because TimerTask runs on the Timer's own thread. Each
 * call starts a new Timer; the returned task can be cancelled.
 */
fun Activity.after(l: Long, lambda: () -> Unit) : TimerTask {
    val task = object : TimerTask() {
        override fun run() {
            runOnUiThread { lambda() }
        }
    }
    Timer().schedule(task, l)
    return task
}

/**
 * Set the character limit for the TextView
 */
fun TextView.setMaxChars(max: Int) {
    // Any earlier LengthFilter is removed first so only the new limit applies; other filters are
    // kept.
    this.filters = this.filters
        .filterNot { it is InputFilter.LengthFilter }
        .plus(InputFilter.LengthFilter(max))
        .toTypedArray()
}

/**
 * Updates a counter that shows how many characters remain
 *
 * @param remainingCharCount remaining count of characters
 * @param originalTextColor color to use if [remainingCharCount] >= 0
 * @param exceedLimitTextColor color to use if [remainingCharCount] < 0
 */
fun TextView.updateMaxCharsCounter(
    remainingCharCount: Int,
    originalTextColor: Int,
    exceedLimitTextColor: Int
) {
    // A negative count means the limit is exceeded and switches to the warning colour.
    setTextColor(if (remainingCharCount < 0) exceedLimitTextColor else originalTextColor)
    text = remainingCharCount.toString()
}

/**
 * Return the maximum length possible for an EditText using input filters defined in "this"
 * returns null when there's no max length limitation
 */
fun EditText.maxLength(): Int? {
    // With several LengthFilters the smallest max is the one that takes effect, so that value is
    // returned.
    return filters
        .filterIsInstance<InputFilter.LengthFilter>()
        .map { it.max }
        .minOrNull()
}

/**
 * Works like "afterTextChanged()" method as "addTextChangedListener()" but lets you return
 * trimmed text (trimmed text from begin and/or end of the text)
 * fixes issue: when no text was entered and space was pressed. Space is not allowed
 */
fun EditText.trimAndDoAfterTextChanged(action: (text: String) -> Unit) {
    trimCountAndDoAfterTextChanged(action = action)
}

/**
 * Works like "afterTextChanged()" method as "addTextChangedListener()" but lets you return
 * trimmed text (trimmed text from begin and/or end of the text) and a textview to show number
 * of available characters left.
 * fixes issue: when no text was entered and space was pressed. Space is not allowed
 */
fun EditText.trimCountAndDoAfterTextChanged(
    countTextView: TextView? = null,
    action: (text: String) -> Unit
) {
    // The limit is read once here; filters changed later are not seen by the watcher.
    val maxLength = maxLength()

    if (maxLength != null) {
        // Shows the remaining count at once, before any typing, e.g. max 20 with 5 chars gives
        // "15".
        countTextView?.text = (maxLength - length()).toString()
    }

    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) = Unit

        override fun afterTextChanged(charSequence: Editable?) {
            val text = charSequence.toString()
            // A leading space is stripped and the cursor reset to the start; setText fires this
            // watcher again with the trimmed text, so action and the counter run on that second
            // pass, not this one. Only a leading space triggers this, so trailing spaces still
            // reach action trimmed.
            if (text.startsWith(" ")) {
                setText(text.trim())
                setSelection(0)
            } else {
                if (maxLength != null && countTextView != null) {
                    countTextView.text = (maxLength - length()).toString()
                }
                action(text.trim())
            }
        }

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) = Unit
    })
}

fun TextView.setCustomerLinkSpan(vararg links: Pair<String, (View) -> Unit>) {
    setCustomerLinkSpan(mapOf(*links))
}

fun TextView.setCustomerLinkSpan(links: Map<String, (View) -> Unit>) {
    setLinkSpan(links, ::defaultLinkStyleFn)
}

fun defaultLinkStyleFn(drawState: TextPaint) {
    drawState.isUnderlineText = false
    drawState.typeface =  ResourcesCompat.getFont(BaseApplication.instance, R.font.source_sans_pro_bold)
}

fun TextView.linkTo(url: String) {
    // Without a visible activity nothing is set up, so the view stays unlinked.
    val activity = ActivityManager.getInstance().visibleActivity ?: return
    setOnClickListener { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_website, 0)
}

fun ViewPager2.onPageSelected(block: (position: Int) -> Unit) {
    registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            block(position)
        }
    })
}

fun TextView.markRequired() {
    var spannableString: SpannableString = SpannableString(text.toString())
    // An existing asterisk is coloured as is instead of adding a second one.
    if (!text.contains('*')) {
        spannableString = SpannableString("${text} *")
    }

    val txt = spannableString.toString()
    val index = txt.indexOf("*")
    // Index 0 is skipped, so an asterisk at the very start is left uncoloured.
    if (index > 0 && (index <= spannableString.length)) {
        val colour = android.graphics.Color.RED
        spannableString.setSpan(ForegroundColorSpan(colour), index, index + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    text = spannableString
}

fun Int.dpToPx(context: Context?): Float {
    // Returns 0 when no context is given. Example: 16 at density 2.0 gives 32.
    val r = context?.resources ?: return 0F
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(),
            r.getDisplayMetrics()
    )
}
