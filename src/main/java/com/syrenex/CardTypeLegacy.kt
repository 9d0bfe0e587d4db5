/*
 * Holds old card-type spellings as plain data: CardType trims and lowercases each entry into its
 * legacy lookup map, so letter case here does not matter. Adding a spelling to a list makes
 * records holding it read as that type.
 */
package com.syrenex

/**
 * Localized renderings older builds stored as free-text card types, mapped to
 * their type so existing records still read and migrate. Matching is
 * case-insensitive.
 */
val LEGACY_CARD_TYPE_DEBIT = listOf(
    "Banka kartı", "Betalkort", "Betéti", "Debet", "Debeta", "Debetna",
    "Debetná", "Debetní", "Debeto", "Debetowa", "Debit", "Debiti",
    "Debitna", "Debito", "Deebet", "Débit", "Débito", "Χρεωστική",
    "Дебетова", "Дебетовая", "Дебитна",
)

val LEGACY_CARD_TYPE_CREDIT = listOf(
    "Credit", "Credito", "Crédit", "Crédito", "Hitel", "Kredi kartı",
    "Krediit", "Kredit", "Krediti", "Kreditkort", "Kreditna", "Kreditná",
    "Kreditní", "Kredito", "Kreditt", "Kredytowa", "Kredīta",
    "Πιστωτική", "Кредитна", "Кредитная",
)
