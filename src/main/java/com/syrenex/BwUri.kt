/*
 * Holds one optional URI string of a login item, read by kotlinx.serialization.
 */
package com.syrenex

import kotlinx.serialization.Serializable

@Serializable
internal class BwUri(val uri: String? = null)
