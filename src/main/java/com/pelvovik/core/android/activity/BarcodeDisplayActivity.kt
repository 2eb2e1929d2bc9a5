/*
 * Shows a QR code built from a caller-supplied string, together with a title, a main name, a
 * secondary name, optional instructions and a round photo. All of these come from a Builder that
 * the caller fills before launch. The companion factories fill that Builder either from the
 * logged-in user or from a task item. onCreate reads the Builder through superBuilder and encodes
 * the string with ZXing into a bitmap, finishing the screen if encoding throws. When debug mode is
 * enabled, a long press on the code copies the raw string.
 */
package com.pelvovik.core.android.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.toPipeString

import de.hdodenhof.circleimageview.CircleImageView

class BarcodeDisplayActivity: BuiltActivity() {
    /**
     * Each field is read once in onCreate and may stay null; a null text falls back to a resource
     * string, and a null instructions leaves the layout's text in place. instructions holds a
     * string resource id, not the text itself.
     */
    class Builder: BuilderFor<BarcodeDisplayActivity>(BarcodeDisplayActivity::class.java) {
        var photoUrl: String? = null
        var titleString: String? = null
        var itemName: String? = null
        var barCodeString: String? = null
        var subItemName: String? = null
        var instructions: Int? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_barcode_display)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        // This cast only succeeds when the activity was launched from this Builder; any other
        // builder type throws ClassCastException here.
        val builder = superBuilder as Builder

        builder.instructions?.let {
            findViewById<TextView>(R.id.instructionsTextView).text = getString(it)
        }

        // A null or empty string makes encode throw, which the catch below turns into finishing
        // the screen.
        val barCodeString = builder.barCodeString
        val titleString = builder.titleString ?: getString(R.string.qr_code_title)

        findViewById<TextView>(R.id.titleTextView).text = titleString

        try {
            val qrWriter = QRCodeWriter()
            // 300 is only the requested size, so width and height are read back from the matrix
            // instead of being assumed.
            val bitMatrix = qrWriter.encode(barCodeString, BarcodeFormat.QR_CODE, 300, 300)
            val width = bitMatrix.width
            val height = bitMatrix.height
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            // Each matrix cell becomes one pixel, black when set and white otherwise. At 300 by
            // 300 that is 90,000 setPixel calls.
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }

            bmp?.let {
                findViewById<ImageView>(R.id.barCodeImage).setImageBitmap(it)
            }
        } catch (_: Exception) {
            finish()
        }

        // Debug builds: long press copies the encoded string to the clipboard
        DebugActivity.whenEnabled {
            findViewById<ImageView>(R.id.barCodeImage).apply {
                setOnLongClickListener {
                    DebugActivity.toast(barCodeString)
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("", barCodeString))

                    return@setOnLongClickListener true
                }
            }
        }

        // The fallback only covers null. forTask sets subItemName to "", which shows as a blank
        // field, not as the unavailable text.
        findViewById<TextView>(R.id.nameValueText).text = builder.itemName ?: getString(R.string.status_unavailable_enum)
        findViewById<TextView>(R.id.companyNameValueText).text = builder.subItemName ?: getString(R.string.status_unavailable_enum)

        val profileImageView: CircleImageView = findViewById(R.id.profileImage)
        profileImageView.glideBind(builder.photoUrl, this)
    }

    companion object {
        /**
         * Throws when the persistence service holds no user; otherwise it delegates to forUser.
         */
        @Throws(Exception::class)
        fun forMyUser(): Builder {
            PersistenceServices.getInstance().user?.let {
                return forUser(it)
            }

            throw Exception("Not logged in!")
        }

        /**
         * Throws when the task has no id or no template id. The code string is made only from
         * those two values, and instructions stay unset, so the layout's own instruction text is
         * kept.
         */
        fun forTask(item: TaskItem): Builder {
            val barcodeDisplayBuilder = Builder()

            val taskId = item.id ?: throw Exception("No task ID.")
            val templateId = item.templateId ?: throw Exception("No template ID.")

            barcodeDisplayBuilder.photoUrl = item.descriptionImageUrl
            barcodeDisplayBuilder.itemName = item.name
            barcodeDisplayBuilder.subItemName = ""
            barcodeDisplayBuilder.barCodeString = listOf(taskId, templateId).toPipeString()

            return barcodeDisplayBuilder
        }

        /**
         * Every missing field becomes "", so the list handed to toPipeString always has six
         * entries in a fixed order. For example, a customer-app user with no site id gives "C",
         * id, "", first name, last name, company.
         */
        private fun forUser(user: User): Builder {
            val barcodeDisplayBuilder = Builder()

            val userId = (user.general?.id ?: "")
            val siteId = user.siteId ?: ""
            val firstName = user.general?.firstName ?: ""
            val lastName = user.general?.lastName ?: ""
            val company = user.displayCompany() ?: ""

            // The prefix is "C" only when the running app is App.CUSTOMER; every other app value
            // gives "U".
            val userTypePrefix = when (BaseApplication.instance.app) {
                App.CUSTOMER -> "C"
                else -> "U"
            }

            barcodeDisplayBuilder.photoUrl = user.general?.photoUrl
            barcodeDisplayBuilder.itemName = user.displayName()
            barcodeDisplayBuilder.subItemName = company
            barcodeDisplayBuilder.barCodeString = listOf(userTypePrefix, userId, siteId, firstName, lastName, company).toPipeString()
            barcodeDisplayBuilder.instructions = R.string.label_qr_code_information

            return barcodeDisplayBuilder
        }
    }
}
