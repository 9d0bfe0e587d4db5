/*
 * An imported field that custom() turns into a CustomField, flagging concealed and totp kinds.
 */
package com.syrenex

internal class Field(
    val id: String,
    val label: String,
    val kind: String,
    val text: String,
    val number: Long?,
) {
    fun custom(): CustomField = CustomField(label, text, kind == "concealed" || kind == "totp")
}
