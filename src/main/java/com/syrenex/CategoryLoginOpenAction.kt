/*
 * Binds one login to onOpenLogin, giving a category row a no-argument open callback.
 */
package com.syrenex

internal class CategoryLoginOpenAction(
    private val onOpenLogin: (LoginItem) -> Unit,
    private val login: LoginItem,
) : () -> Unit {
    override fun invoke() {
        onOpenLogin(login)
    }
}
