/*
 * Models a JSON export for kotlinx.serialization decoding; every property has a default, so keys
 * missing from the input decode as null or false.
 */
package com.syrenex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * As a plain class rather than a data class, it gets no generated equals or copy.
 */
@Serializable
internal class BwExport(
    val items: List<BwItem>? = null,
    val folders: List<BwFolder>? = null,
    val encrypted: Boolean = false,
    val passwordProtected: Boolean = false,
    val salt: String? = null,

    val data: String? = null,
    val kdfType: Int? = null,
    val kdfIterations: Long? = null,

    // Stored in the JSON under a different key than the property name
    @SerialName("encKeyValidation_DO_NOT_EDIT")
    val encKeyValidation: String? = null
)
