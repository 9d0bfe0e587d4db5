/*
 * Binds one login to onEditLogin, giving a row a no-argument edit callback.
 */
package com.syrenex

internal class CategoryLoginEditAction(
    private val onEditLogin: (LoginItem) -> Unit,
    private val login: LoginItem,
) : () -> Unit {
    override fun invoke() {
        onEditLogin(login)
    }
}
