package com.syrenex

/** The finder's phase. */
internal enum class SearchStep { IDLE, LOOKING, SYNCING }
