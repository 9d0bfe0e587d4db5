/*
 * Callback that hands its captured option to the select handler each time it fires.
 */
package com.syrenex

internal class SecondaryOptionSelectAction(
    private val onSelect: (Any) -> Unit,
    private val option: Any,
) : () -> Unit {
    override fun invoke() {
        onSelect(option)
    }
}
