/*
 * Choices for AdytumTheme: follow the device setting, or force light or dark.
 */
package com.syrenex.ui.theme

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
