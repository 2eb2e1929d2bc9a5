/*
 * Provides an on-device debug console screen together with static helpers that other screens call
 * to show toasts and logs, keep debug key/value strings, and bind long-click or about-text
 * shortcuts. Every companion helper first checks the compile-time constant isEnabled, which is
 * false, so each guarded call returns at once (peek returns null). Inside the activity, typed text
 * flows from processInput through input, which trims arrow markers, echoes the command and splits
 * it on semicolons before handing each piece to inputOne. Console text is accumulated with output,
 * and an in-memory command history is loaded from persistence and stepped through with the arrow
 * keys.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.CallSuper
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.BuildConfig
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.visibleOrGone
import com.squareup.moshi.Types
import java.io.IOException
import java.util.Date

class DebugActivity : BuiltActivity() {
    companion object {
        /**
         * Process-wide flag, so the auto-launch in doAutoLaunchIfEnabledFrom fires at most once
         * per process, even across many calling activities.
         */
        private var hasOpened = false
        private val debuggables = mutableListOf<Debuggable>()
        /**
         * Prefix for every debug persistence key; peek, poke and puke prepend it, so callers pass
         * only the short key.
         */
        const val DEBUG_PREFERENCES = ".debug.activity."
        const val isEnabled = false

        fun bindIfEnabledTo(activity: Activity?, view: View, onReturn: (String) -> Unit = {}) {
            if (!isEnabled) {
                return
            }
            // The listener returns true via bindIfEnabledToClick, so the long press is consumed
            // and no normal click follows.
            view.setOnLongClickListener { bindIfEnabledToClick(activity, onReturn, it) }
        }

        private fun bindIfEnabledToClick(activity: Activity?, onReturn: (String) -> Unit, view: View): Boolean {
            Builder().apply {
                this.onReturn = onReturn
            }.startFrom(activity!!)
            return true
        }

        fun bindDebugAboutTo(activity: Activity?, textView: TextView) {
            if (activity == null) {
                return
            }
            // The view is hidden rather than left blank when debugging is off, and it is hidden
            // before the early return so that callers never see it.
            textView.visibleOrGone(isEnabled)
            if (!isEnabled) {
                return
            }
            // Produces text like "42 (1.2.0)", version code first and name in parentheses.
            val build = BuildConfig.VERSION_CODE.toString() + " (" + BuildConfig.VERSION_NAME + ")"
            val environment = BuildConfig.FLAVOR + " -- " + (build
                    + (if (BuildConfig.DEBUG) " DEBUG-BUILD" else " RELEASE-BUILD"))
            textView.setOnClickListener {
                bindDebugAboutToText(textView, build, environment, it)
            }
            textView.setOnLongClickListener {
                bindDebugAboutToClick(
                    textView,
                    activity,
                    it
                )
            }
        }

        private fun bindDebugAboutToText(
            elementToBind: TextView,
            build: String,
            environment: String,
            view: View
        ) {
            // Each click toggles between two texts: if the view currently shows the "Build:"
            // block, it switches to the fixed two-line text, otherwise it shows the build and
            // environment lines.
            elementToBind.text =
                if (elementToBind.text.toString().contains("Build:"))
                    "App: 14e5a88de948ab8e3838a1cce44a25f58b77db77-dirty\nCore: f70d702b1aaaa4ad8c9ad17c719868946759c0a3"
                else
                    ("Build: "
                            + build
                            + "\nEnvironment: "
                            + environment)
        }

        private fun bindDebugAboutToClick(
            elementToBind: TextView,
            onCreate: Activity,
            view: View
        ): Boolean {
            // Long press on the build-info view hides the pressed view; on any other text it opens
            // AboutActivity.
            if (elementToBind.text.toString().contains("Build:")) {
                view.visibleOrGone(false)
            } else {
                onCreate.startActivity(Intent(onCreate, AboutActivity::class.java))
            }
            return true
        }

        fun toast(any: Any?, duration: Int = Toast.LENGTH_SHORT) {
            if (!isEnabled) {
                return
            }
            showToast(any, duration)
        }

        private fun showToast(o: Any?, i: Int) {
            // Uses the application instance rather than an activity, so it can be called from code
            // that has no activity reference.
            Toast.makeText(BaseApplication.instance, o.toString(), i).show()
        }

        fun log(tag: String, string: String) {
            if (!isEnabled) {
                return
            }
            Log.d("DEBUG", tag + ": " + string)
        }

        @Suppress("UNUSED_PARAMETER") // DEFINE DEBUG KEYS HERE
        fun moanOnUnknown(e: Enum<*>) {
            if (!isEnabled) {
                return
            }
            when (e) {
            }
        }

        fun peek(key: String): String? {
            if (!isEnabled) {
                return null
            }
            return PersistenceServices.getInstance().getString(DEBUG_PREFERENCES + key)
        }

        fun poke(key: String, value: String) {
            if (!isEnabled) {
                return
            }
            PersistenceServices.getInstance().putString(DEBUG_PREFERENCES + key, value)
        }

        fun pokeAppend(key: String, value: String) {
            if (!isEnabled) {
                return
            }
            // Stores the old value and the new one joined by a newline, so repeated calls build a
            // multi-line log under one key.
            poke(key, peek(key) + "\n" + value)
        }

        fun subscribe(debuggable: Debuggable) {
            if (!isEnabled) {
                return
            }
            debuggables.add(debuggable)
        }

        fun unsubscribe(debuggable: Debuggable) {
            if (!isEnabled) {
                return
            }
            debuggables.remove(debuggable)
        }

        fun whenEnabled(block: () -> Unit) {
            if (!isEnabled) {
                return
            }
            block()
        }

        fun doAutoLaunchIfEnabledFrom(activity: Activity?) {
            // Checked before peek so that, once launched, later calls skip the persistence read
            // entirely.
            if (hasOpened) {
                return
            }
            // Only the exact string "1" triggers a launch; because peek returns null while
            // debugging is disabled, this never matches in that state.
            if (peek("debug.autolaunch") == "1") {
                hasOpened = true
                if (activity != null) {
                    Builder().startFrom(activity)
                }
            }
        }
    }

    private val persistenceServices = PersistenceServices.getInstance()
    private val networkServices = NetworkServices.getInstance()
    /**
     * Successful and failed scan results are both written to the console through output.
     */
    private val barcodeLauncherHandler: ActivityResultLauncher<String> =
        BarcodeScannerActivity.launcherAndHandler(this) { result ->
            result?.onSuccess {
                output(it)
            }
            result?.onError {
                output(it)
            }
        }
    private var builder: Builder? = null
    private var hasOutput = false
    private var historyCurrent = 0
    private val history = mutableListOf<String>()

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before the enabled check, so even a disabled launch inflates the view
        // before finish closes it.
        setContentView(R.layout.activity_debug)
        if (!isEnabled) {
            finish()
            return
        }
        output("Debug Console (Built for " + Build.BRAND + ")")
        output("(type 'help' for help)\n")
        output("Preference Key: 'debug.autolaunch'\n")
        output(" \n \n \n")
        loadHistory()
        // Returning false lets the keyboard's default handling continue after the command runs;
        // the 100 ms delay lets that handling finish before focus is requested again.
        findViewById<TextView>(R.id.editText).setOnEditorActionListener { _, i, _ ->
            if (i == EditorInfo.IME_ACTION_NEXT || i == EditorInfo.IME_ACTION_DONE) {
                processInput()
                after(100) {
                    findViewById<EditText>(R.id.editText).requestFocus()
                }
            }
            false
        }
        findViewById<EditText>(R.id.editText).setOnKeyListener { _, i, event ->
            if (event.action == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_DPAD_UP) {
                useHistory(-1)
            }
            if (event.action == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_DPAD_DOWN) {
                useHistory(1)
            }
            if (event.action == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_ENTER) {
                processInput()
            }
            false
        }
        findViewById<TextView>(R.id.textView).apply {
            setTextIsSelectable(true)
            // The custom callback replaces the default selection menu with the console's own
            // actions.
            customSelectionActionModeCallback = SelectionCallback()
        }
    }

    @Throws(IOException::class)
    private fun loadHistory() {
        val persistenceServices = persistenceServices
        // Must use the same key as addHistory, which is DEBUG_PREFERENCES followed by ".history",
        // or saved commands will not reload.
        val string = persistenceServices.getString("$DEBUG_PREFERENCES.history")
        val type = Types.newParameterizedType(List::class.java, String::class.java)
        @Suppress("UNCHECKED_CAST") val value: List<String>? =
            (if (string == null) null else persistenceServices.moshi
                .adapter<List<String>>(type)
                .fromJson(string)) as List<String>?
        value ?: return
        history.clear()
        history.addAll(value)
    }

    @Suppress("SameParameterValue")
    private fun useHistory(n: Int) {
        if (history.isEmpty()) {
            return
        }
        // Steps wrap around: with 3 entries and historyCurrent 0, a step of -1 gives -1, which
        // wraps to 2, the newest entry.
        historyCurrent += n
        if (historyCurrent >= history.size) {
            historyCurrent = 0
        }
        if (historyCurrent < 0) {
            historyCurrent = history.size - 1
        }
        findViewById<EditText>(R.id.editText).setText(history[historyCurrent])
    }

    private fun addHistory(string: String) {
        history.add(string)
        // Keeps at most 100 entries by dropping the oldest after each add.
        if (history.size > 100) {
            history.removeAt(0)
        }
        persistenceServices.putString(
            "$DEBUG_PREFERENCES.history",
            persistenceServices.moshi.adapter(List::class.java).toJson(history)
        )
        // Resetting to 0 means the next up-arrow step wraps to the last index, the command just
        // added.
        historyCurrent = 0
    }

    private fun getSelectedText(): String {
        val selectionStart = findViewById<TextView>(R.id.textView).selectionStart
        val selectionEnd = findViewById<TextView>(R.id.textView).selectionEnd
        // Both ends come from the console TextView's current selection, and substring needs start
        // not greater than end.
        return findViewById<TextView>(R.id.textView)
            .text
            .toString()
            .substring(selectionStart, selectionEnd)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun getSelectedLine(): String {
        val s = findViewById<TextView>(R.id.textView).text.toString()
        val i0 = findViewById<TextView>(R.id.textView).selectionStart
        // lastIndexOf searches backwards from the cursor, and +1 moves past the newline; when no
        // newline is found, -1 becomes 0, the text start.
        val start = s
            .lastIndexOf("\n", i0)
            .inc()
        // Example: in "ab\ncd" with the cursor at 4, start is 3 and end falls back to length 5,
        // giving "cd".
        val end = s
            .indexOf("\n", i0)
            .let {
                if (it < 0) s.length else it
            }
        // An empty line, such as the cursor sitting on a bare newline, yields "" instead of a
        // zero-length substring.
        if (end - start < 1) {
            return ""
        }
        return s.substring(start, end)
    }

    private fun processInput() {
        try {
            input(
                findViewById<EditText>(R.id.editText)
                    .text
                    .toString()
                    .trim()
            )
        } catch (e: IndexOutOfBoundsException) {
            output("Error. Wrong input count or out-of-bounds exception.")
        } catch (e: Exception) {
            output("Error. Bad input or exception running. " + e.localizedMessage)
        }
        // The field is cleared whether or not the command failed, and focus returns after 400 ms.
        findViewById<EditText>(R.id.editText).setText(null)
        after(400) {
            findViewById<EditText>(R.id.editText).requestFocus()
        }
    }

    @Suppress("unused")
    private fun noOutput() {
        hasOutput = true
        return
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun output(vararg any: Any?) {
        any.forEach { outputOne(it) }
    }

    private fun outputOne(any: Any?) {
        hasOutput = true
        // Each item is followed by a blank line, so entries in the console stay visually
        // separated.
        append("$any\n\n")
        // The scroll is delayed 100 ms so it runs after the appended text has been laid out and
        // the view has grown.
        after(100, {
            findViewById<ScrollView>(R.id.scrollView).scrollTo(
                0,
                findViewById<ScrollView>(R.id.scrollView).bottom
            )
            findViewById<ScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN)
        })
    }

    private fun append(string: String) {
        // Posting to the UI thread lets output be called from callbacks on other threads.
        runOnUiThread {
            findViewById<TextView>(R.id.textView).append(string)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun input(input: String) {
        if (input.isEmpty()) {
            return
        }
        // Text after the last right arrow is kept, so a copied echo line such as "→ cmd" can be
        // run again.
        return input.lastIndexOf("\u2192").let {
            if (it < 0) input else input.substring(it + 1).trim()
        }.let { string ->
            return string.indexOf("\u2190", 0).let {
                if (it < 0) string else string.substring(0, it)
            }.let { s ->
                output("\u2192 $s")
                // Cleared after the echo, so hasOutput later shows whether the commands themselves
                // produced output.
                hasOutput = false
                // "\;" is an escaped semicolon: "a\;b;c" is split into "a;b" and "c", and empty
                // pieces are skipped.
                return s.replace("\\;", "@@@SEMICOLON@@@")
                    .split(";")
                    .map { it.replace("@@@SEMICOLON@@@", ";") }
                    .filter { it.isNotEmpty() }
                    .forEach { inputOne(it) }
            }
        }
    }

    @Suppress("unused")
    private fun puke(key: String) {
        // Writing null under the prefixed key clears the value that poke stored.
        persistenceServices.putString(DEBUG_PREFERENCES + key, null)
    }

    @Suppress("unused")
    private fun outputToShare() {
        val intent = Intent(android.content.Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Debug Output")
        intent.putExtra(
            android.content.Intent.EXTRA_TEXT,
            findViewById<TextView>(R.id.textView).text
        )
        // The chooser lets the user pick any app that accepts plain text, sending the whole
        // console contents.
        startActivity(Intent.createChooser(intent, "Choose an app"))
        output("Launched sharing menu.")
    }

    @Suppress("MemberVisibilityCanBePrivate")
    private fun putInClipboard(charSequence: CharSequence) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("", charSequence))
    }

    @Suppress("unused")
    private fun outputToClipboard() {
        val text = findViewById<TextView>(R.id.textView).text
        putInClipboard(text)
        output("Output copied to clipboard.")
    }

    @Suppress("unused")
    private fun clipboardToString(): String {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // When the clipboard is empty, the null result's toString gives the string "null".
        return (cm.primaryClip?.getItemAt(0).let { clipData ->
            clipData?.text
        }).toString()
    }

    @Suppress("UNUSED_PARAMETER", "MemberVisibilityCanBePrivate")
    private fun inputOne(input: String) {
        return Unit
    }

    private class Builder : BuiltActivity.BuilderFor<DebugActivity>(DebugActivity::class.java) {
        @Suppress("LocalVariableName")
        var onReturn: (String) -> Unit = {}
    }


    inner class SelectionCallback : ActionMode.Callback {
        /**
         * Used to throttle the automatic run in onPrepareActionMode to once per second.
         */
        private var lastClickDate: Date = Date()
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode?.menuInflater?.inflate(R.menu.menu_debug, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // When the input field is hidden, selecting console text runs the selected line as a
            // command, after a 10 ms delay.
            if (findViewById<EditText>(R.id.editText).visibility != View.VISIBLE) {
                if ((Date().time - lastClickDate.time) > 1000) {
                    lastClickDate = Date()
                    this@DebugActivity.after(10) {
                        input(getSelectedLine())
                    }
                }
            }
            val removeItems = mutableListOf<Int>()
            menu?.let {
                for (i in 0 until it.size()) {
                    val item = it.getItem(i)
                    // Every item except the three console actions is removed, and ids are
                    // collected first so the menu is not changed while it is being indexed.
                    if (!listOf(
                            R.id.action_exec,
                            R.id.action_copy,
                            R.id.action_help
                        ).contains(item.itemId)
                    ) {
                        removeItems.add(item.itemId)
                    }
                }
            }
            removeItems.forEach {
                menu?.removeItem(it)
            }
            return true
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            // Run re-executes the line under the selection start, Copy takes only the selected
            // text, and Help runs the "help" command.
            if (item?.itemId == R.id.action_exec) {
                input(getSelectedLine())
            }
            if (item?.itemId == R.id.action_copy) {
                putInClipboard(getSelectedText())
            }
            if (item?.itemId == R.id.action_help) {
                input("help")
            }
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
        }
    }
}
