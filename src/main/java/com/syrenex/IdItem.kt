/*
 * Holds one identity-document record as an immutable, serializable value; only type, name,
 * documentNumber, dob, expiry and nationality must be given.
 */
package com.syrenex

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any absent optional field from its default, so a
 * missing id comes from newId() and a missing modifiedAt becomes 0.
 */
@Serializable
data class IdItem(
    val type          : String,
    val name          : String,
    val documentNumber: String,
    val dob           : String,
    val expiry        : String,
    val nationality   : String,
    val personalNumber: String  = "",
    val issueDate     : String  = "",
    val taxNumber     : String  = "",
    val insuranceNumber: String = "",
    val notes         : String  = "",
    val colorKey      : String? = null,
    val id            : String  = newId(),
    val customFields  : List<CustomField> = emptyList(),
    val modifiedAt    : Long = 0L
)
