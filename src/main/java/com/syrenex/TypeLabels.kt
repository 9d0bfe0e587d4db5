/*
 * Turns stored card and ID type codes into localized labels. The labels come either straight from
 * composition or from remembered lambdas that plain, non-composable code can call later.
 */
package com.syrenex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.syrenex.res.Res
import com.syrenex.res.card_type_credit
import com.syrenex.res.card_type_debit

import org.jetbrains.compose.resources.stringResource

/** [CardType]'s display label; passes through anything [CardType.fromStored] doesn't recognise. */
@Composable
fun cardTypeLabel(raw: String): String =
    CardType.fromStored(raw)?.let { stringResource(it.labelRes) } ?: raw

/** [IdType]'s display label. */
@Composable
fun idTypeLabel(raw: String): String = stringResource(IdType.fromCode(raw).labelRes)

/**
 * A remembered mapper from a stored card type tag to its display label, usable outside
 * composition; unknown tags pass through.
 */
@Composable
fun rememberCardTypeLabeler(): (String) -> String {
    val debit = stringResource(Res.string.card_type_debit)
    val credit = stringResource(Res.string.card_type_credit)
    // Keyed on both strings, so the lambda is rebuilt only when a label changes.
    return remember(debit, credit) {
        { raw ->
            when (CardType.fromStored(raw)) {
                CardType.DEBIT -> debit
                CardType.CREDIT -> credit
                // An unrecognised tag such as "gold" comes back as "gold".
                null -> raw
            }
        }
    }
}

/** [rememberCardTypeLabeler], for ID types. */
@Composable
fun rememberIdTypeLabeler(): (String) -> String {
    // stringResource is composable, so every label is looked up here, during composition.
    val labels = IdType.entries.associate { it.code to stringResource(it.labelRes) }
    // Unlike idTypeLabel, which always maps through IdType.fromCode, codes not found in the map
    // pass through unchanged.
    return remember(labels) { { raw -> labels[raw] ?: raw } }
}
