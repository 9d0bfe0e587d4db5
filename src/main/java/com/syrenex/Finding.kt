/*
 * A private three-way state: idle, looking or syncing, with no attached data.
 */
package com.syrenex

private enum class Finding { IDLE, LOOKING, SYNCING }
