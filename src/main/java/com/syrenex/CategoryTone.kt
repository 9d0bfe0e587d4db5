package com.syrenex

import androidx.compose.ui.graphics.Color

/** A light and a dark color for a category. */
data class CategoryTone(val light: Color, val dark: Color)
