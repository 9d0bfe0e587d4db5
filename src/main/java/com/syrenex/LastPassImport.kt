package com.syrenex

/** The url column value LastPass CSV exports use to mark a note. */
const val LASTPASS_NOTE_URL = "http://sn"

/** The LastPass CSV header, case-sensitive as LastPass writes it. */
fun isLastPassHeader(header: List<String>): Boolean =
    "extra" in header && "grouping" in header
