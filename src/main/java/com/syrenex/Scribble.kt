package com.syrenex

import androidx.compose.ui.graphics.Path

/** A finished scribble: its [paths], and whether it [overflow]ed. */
internal class Scribble(val paths: List<Path>, val overflow: Boolean)
