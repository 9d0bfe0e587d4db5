package com.syrenex.autofill

/** One discovered field, in neutral form. [text] is the value that was read, or null when none was. */
data class FieldInfo(
    val index: Int,
    val autofillHints: List<String> = emptyList(),
    val inputType: Int = 0,
    val htmlTag: String? = null,
    val htmlAttributes: Map<String, String> = emptyMap(),
    val idEntry: String? = null,
    val hint: String? = null,
    val isFocused: Boolean = false,
    /** Whether the field accepts free-form text. */
    val takesText: Boolean = true,
    val text: String? = null,
)
