package com.syrenex

/** Thrown when a save is cancelled. */
class SaveCancelled : Exception("save cancelled")
