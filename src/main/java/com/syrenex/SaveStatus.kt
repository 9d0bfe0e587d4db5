package com.syrenex

/** Outcome of the last save attempt. [NONE] is the default. */
internal enum class SaveStatus { NONE, SAVED, FAILED }
