/*
 * Open base for protocol errors, so subclasses such as OtherVersionException can be caught
 * together.
 */
package com.syrenex.sync

open class ProtocolException(message: String) : Exception(message)
