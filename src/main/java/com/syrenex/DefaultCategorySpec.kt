/*
 * Pairs a category name resource with colour and icon keys.
 */
package com.syrenex

import org.jetbrains.compose.resources.StringResource

class DefaultCategorySpec(val nameRes: StringResource, val colorKey: String, val iconKey: String)
