/*
 * Callback that passes its captured option to the select handler every time it runs.
 */
package com.syrenex

internal class OptionSelectAction(
    private val onSelect: (Any) -> Unit,
    private val option: Any,
) : () -> Unit {
    override fun invoke() {
        onSelect(option)
    }
}
