/*
 * Three ID document types, each pairing a stored code with a label resource and a default card
 * colour key.
 */
package com.syrenex

import com.syrenex.res.Res
import com.syrenex.res.id_type_license
import com.syrenex.res.id_type_national
import com.syrenex.res.id_type_passport
import org.jetbrains.compose.resources.StringResource

/** ID document types. [code] is the tag looked up by [Companion.fromCode];
 *  [labelRes] the human name; [defaultColorKey] the card colour the type
 *  suggests. */
enum class IdType(val code: String, val labelRes: StringResource, val defaultColorKey: String) {
    NATIONAL_ID("NATIONAL_ID", Res.string.id_type_national, "navy_muted"),
    PASSPORT("PASSPORT", Res.string.id_type_passport, "charcoal_warm"),
    DRIVER_LICENSE("DRIVER_LICENSE", Res.string.id_type_license, "rust_dark");

    companion object {
        /**
         * Unknown or empty codes fall back to NATIONAL_ID, so this never fails; matching is exact
         * and case-sensitive, so "passport" also yields NATIONAL_ID.
         */
        fun fromCode(code: String): IdType = entries.firstOrNull { it.code == code } ?: NATIONAL_ID
    }
}
