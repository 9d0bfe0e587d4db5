/*
 * Declares the single drawable resource and registers it under its plain name. Its id is
 * "drawable:ic_brand_mastercard", and it points at one XML file under the shared resource path.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.syrenex.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix joined in front of every relative file path in this file.
 */
private const val MD: String = "composeResources/com.syrenex.res/"

internal val Res.drawable.ic_brand_mastercard: DrawableResource by
    lazy {
      DrawableResource(
        "drawable:ic_brand_mastercard",
          setOf(
            ResourceItem(emptySet(), 
          "${MD}drawable/ic_brand_mastercard.xml", -1, -1),
          )
      )
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The map key drops the "drawable:" prefix that the resource's own id carries.
  map.put("ic_brand_mastercard", Res.drawable.ic_brand_mastercard)
}
