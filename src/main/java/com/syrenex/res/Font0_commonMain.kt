/*
 * Declares two font resources, each built once on first access with a single TTF file under the
 * shared resource path. The collector at the end registers both, by plain name, into a map the
 * caller passes in.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.syrenex.res

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Private to this file, so it stands apart from the identical prefix in the drawable file.
 */
private const val MD: String = "composeResources/com.syrenex.res/"

/**
 * Both font properties opt into the experimental resource API, as does readBytes in Res.
 */
@OptIn(ExperimentalResourceApi::class)
internal val Res.font.cormorant_garamond_italic: FontResource by
    lazy {
      FontResource(
        "font:cormorant_garamond_italic",
          setOf(
            ResourceItem(emptySet(), 
          "${MD}font/cormorant_garamond_italic.ttf", -1, -1),
          )
      )
    }

@OptIn(ExperimentalResourceApi::class)
internal val Res.font.marcellus_regular: FontResource by
    lazy {
      FontResource(
        "font:marcellus_regular",
          setOf(
            ResourceItem(emptySet(), 
          "${MD}font/marcellus_regular.ttf", -1, -1),
          )
      )
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys drop the "font:" prefix that each resource's own id uses.
  map.put("cormorant_garamond_italic", Res.font.cormorant_garamond_italic)
  map.put("marcellus_regular", Res.font.marcellus_regular)
}
