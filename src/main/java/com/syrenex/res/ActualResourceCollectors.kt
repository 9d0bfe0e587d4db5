/*
 * Builds one lookup map per resource kind (drawables, strings, string arrays, plurals and fonts),
 * each keyed by the resource's plain name. Each map starts empty and is handed to that kind's
 * collector functions, which put their entries into it. The lazy delegate fills each map once, on
 * first access. The map is then exposed as a read-only Map.
 */
package com.syrenex.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@InternalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().also { map ->
      _collectCommonMainDrawable0Resources(map)
    }
}

@InternalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().also { map ->
      _collectCommonMainString0Resources(map)
      // The collectors run in the order written, and MutableMap.put replaces any value already
      // stored under the same key, so the later entry wins.
      _collectCommonMainString5Resources(map)
      _collectCommonMainString4Resources(map)
      _collectCommonMainString3Resources(map)
      _collectCommonMainString2Resources(map)
      _collectCommonMainString1Resources(map)
    }
}

@InternalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    // No collector is called here, so this map is always empty.
    mutableMapOf<String, StringArrayResource>().also { map ->
    }
}

@InternalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().also { map ->
      _collectCommonMainPlurals0Resources(map)
    }
}

@InternalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().also { map ->
      _collectCommonMainFont0Resources(map)
    }
}
