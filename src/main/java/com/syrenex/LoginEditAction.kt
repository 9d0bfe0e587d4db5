/*
 * Binds one login to onEdit, giving a no-argument callback that passes it on.
 */
package com.syrenex

internal class LoginEditAction(
    private val onEdit: (LoginItem) -> Unit,
    private val login: LoginItem,
) : () -> Unit {
    override fun invoke() {
        onEdit(login)
    }
}
