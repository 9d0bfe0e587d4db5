/*
 * Device platforms; computer is true only for Mac, Windows and Linux.
 */
package com.syrenex

enum class Device {
    Phone,
    Mac,
    Windows,
    IPhone,
    Linux;

    val computer: Boolean
        get() = this == Mac || this == Windows || this == Linux
}
