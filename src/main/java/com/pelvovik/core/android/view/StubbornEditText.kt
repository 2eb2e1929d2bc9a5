/*
 * Declares only two constructors, one for code and one for XML inflation with attributes; all
 * behaviour comes from AppCompatEditText.
 */
package com.pelvovik.core.android.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The text field of the login and forgot-password forms; it behaves as a plain EditText.
 */
class StubbornEditText : AppCompatEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
