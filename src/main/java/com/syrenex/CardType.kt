/*
 * Resolves stored card-type strings to DEBIT or CREDIT. Every lookup trims and lowercases its
 * input, tries the canonical-code map first, then the legacy-label map built from the
 * CardTypeLegacy lists. normalizeStored writes back the code, or leaves the text untouched when
 * neither map matches.
 */
package com.syrenex

import com.syrenex.res.Res
import com.syrenex.res.card_type_credit
import com.syrenex.res.card_type_debit
import org.jetbrains.compose.resources.StringResource

/**
 * The closed set of payment-card types. Stored as a stable, locale-neutral
 * [code]; only the rendered label is localized.
 *
 * [fromStored] also accepts free-text labels written by older builds, such as
 * `Credit`.
 */
enum class CardType(val code: String, val labelRes: StringResource) {
    DEBIT(code = "DEBIT", labelRes = Res.string.card_type_debit),
    CREDIT(code = "CREDIT", labelRes = Res.string.card_type_credit);

    companion object {
        /**
         * Shared key form for both maps and every lookup; lowercase() is locale-invariant, so "
         * DEBIT " always becomes "debit".
         */
        private fun normalize(raw: String) = raw.trim().lowercase()

        private val byCode = entries.associateBy { normalize(it.code) }

        /** Every known debit/credit spelling → its type, for tolerant reads. */
        private val byLegacyLabel: Map<String, CardType> = buildMap {
            LEGACY_CARD_TYPE_DEBIT.forEach { put(normalize(it), DEBIT) }
            // Credit spellings are put last, so a spelling present in both lists would resolve to
            // CREDIT.
            LEGACY_CARD_TYPE_CREDIT.forEach { put(normalize(it), CREDIT) }
        }

        fun fromCode(code: String): CardType? = byCode[normalize(code)]

        /**
         * Resolve a stored value to its type: current codes first, then the
         * legacy-label map; null for anything unrecognised (a custom value).
         */
        fun fromStored(raw: String): CardType? {
            val key = normalize(raw)
            return byCode[key] ?: byLegacyLabel[key]
        }

        /**
         * The wire value: the canonical code for a known type, otherwise the
         * raw text unchanged.
         */
        fun normalizeStored(raw: String): String = fromStored(raw)?.code ?: raw
    }
}
