package com.syrenex

import kotlinx.serialization.Serializable

/** A tombstone entry holding an item [id] and its [at] value. */
@Serializable
data class Tombstone(
    val id: String,
    val at: Long,
)
