/*
 * Binds one IdItem to onOpen, giving its card a no-argument callback.
 */
package com.syrenex

internal class IdsListOpenAction(
    private val onOpen: (IdItem) -> Unit,
    private val id: IdItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(id)
    }
}
