/*
 * A private three-way state: idle, looking or syncing, with no attached data.
 */
package com.syrenex

internal enum class Finding { IDLE, LOOKING, SYNCING }
