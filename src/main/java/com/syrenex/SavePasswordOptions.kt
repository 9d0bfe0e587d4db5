/*
 * Forwards the new password options to the platform's settings.
 */
package com.syrenex

suspend fun savePasswordOptions(platform: Platform, newOptions: PasswordOptions) {
    platform.settings.setPasswordOptions(newOptions)
}
