/*
 * Stores a phone number as a dial prefix and a local number, and builds display and tel: strings
 * from them.
 */
package com.pelvovik.core.android.model.entity

import com.pelvovik.core.android.helper.StaticData

data class PhoneNumber(
  val country: String? = null,
  val prefix: String? = null,
  val number: String? = null
) {

  companion object {
    /**
     * Returns null unless both parts are given. The country may still be null if the prefix lookup
     * finds nothing.
     */
    fun fromPrefixAndNumber(prefix: String?, number: String?) =
      if (prefix != null && number != null)
        PhoneNumber(StaticData.instance.getCountryFromDialCode(prefix)?.name, prefix, number)
      else null
  }

  /**
   * For example, "+44" and "1234" give "+44 1234", or "441234" without delimiters. Both parts null
   * give " ", which trims to empty and so returns null.
   */
  fun fullPhoneNo(withDelimiters: Boolean = true) =
    "${prefix ?: ""} ${number ?: ""}".let {
      if (withDelimiters) it
      else it.replace("+", "")
        .replace(" ", "")
    }
      .trim()
      .ifEmpty { null }

  /**
   * Does not check for nulls, so with both parts null this yields just "tel:".
   */
  fun dialUrl() = "tel:${prefix ?: ""}${number ?: ""}"

}
