package com.syrenex

/**
 * Which day the next trigger falls on, for grouping.
 */
enum class ReminderDay { TODAY, TOMORROW, OTHER }
