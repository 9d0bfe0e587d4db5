package com.syrenex

/** Items parsed from an import file. */
class ImportData(
    val logins: List<LoginItem>,
    val cards: List<CardItem>,
    val ids: List<IdItem>,
    val skipped: Int,
    val notes: List<NoteItem> = emptyList(),
)
