/*
 * Binds one login to onOpen, giving a no-argument callback that opens it.
 */
package com.syrenex

internal class LoginOpenAction(
    private val onOpen: (LoginItem) -> Unit,
    private val login: LoginItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(login)
    }
}
