// The views of activity_register_user.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_register_user

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.pelvovik.core.android.R

/**
 * Each property repeats findViewById on every read. The ids must be in the activity's content
 * view, or the non-null type makes the read throw.
 */
val Activity.backButtonView: View get() = findViewById(R.id.backButtonView)
val Activity.registerUserLegalAgreementTextView: TextView get() = findViewById(R.id.registerUserLegalAgreementTextView)
/**
 * Each input comes as a pair read under two ids: the EditText that holds the text, and the
 * TextInputLayout around it, whose id adds _layout. Text is set on the EditText, while the hint
 * and error are members of the layout.
 */
val Activity.register_user_confirm_password_edit_text: EditText get() = findViewById(R.id.register_user_confirm_password_edit_text)
val Activity.register_user_confirm_password_edit_text_layout: TextInputLayout get() = findViewById(R.id.register_user_confirm_password_edit_text_layout)
val Activity.register_user_email_edit_text: EditText get() = findViewById(R.id.register_user_email_edit_text)
val Activity.register_user_email_edit_text_layout: TextInputLayout get() = findViewById(R.id.register_user_email_edit_text_layout)
val Activity.register_user_first_name_edit_text: EditText get() = findViewById(R.id.register_user_first_name_edit_text)
val Activity.register_user_first_name_edit_text_layout: TextInputLayout get() = findViewById(R.id.register_user_first_name_edit_text_layout)
val Activity.register_user_last_name_edit_text: EditText get() = findViewById(R.id.register_user_last_name_edit_text)
val Activity.register_user_last_name_edit_text_layout: TextInputLayout get() = findViewById(R.id.register_user_last_name_edit_text_layout)
/**
 * A CheckBox, so isChecked can be read and set directly. The sign-up test in this document sets it
 * to true before it waits for the sign-up button to become enabled.
 */
val Activity.register_user_legal_agreement_checkbox: CheckBox get() = findViewById(R.id.register_user_legal_agreement_checkbox)
val Activity.register_user_login_button: View get() = findViewById(R.id.register_user_login_button)
/**
 * The id suffix says layout, but the view must be a ScrollView or a subclass for this read to
 * succeed.
 */
val Activity.register_user_main_layout: ScrollView get() = findViewById(R.id.register_user_main_layout)
val Activity.register_user_password_edit_text: EditText get() = findViewById(R.id.register_user_password_edit_text)
/**
 * There are five rule texts, one for each rule named in its id: lowercase, minimum characters,
 * number, special and uppercase. The password field, unlike the other inputs, has no
 * TextInputLayout property here.
 */
val Activity.register_user_password_validation_lowercase_text: TextView get() = findViewById(R.id.register_user_password_validation_lowercase_text)
val Activity.register_user_password_validation_min_chars_text: TextView get() = findViewById(R.id.register_user_password_validation_min_chars_text)
val Activity.register_user_password_validation_number_text: TextView get() = findViewById(R.id.register_user_password_validation_number_text)
val Activity.register_user_password_validation_special_text: TextView get() = findViewById(R.id.register_user_password_validation_special_text)
val Activity.register_user_password_validation_uppercase_text: TextView get() = findViewById(R.id.register_user_password_validation_uppercase_text)
val Activity.register_user_signup_button: View get() = findViewById(R.id.register_user_signup_button)
val Activity.validationLayout: View get() = findViewById(R.id.validationLayout)
