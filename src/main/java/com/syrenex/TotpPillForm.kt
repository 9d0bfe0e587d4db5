package com.syrenex

/**
 * The forms the codes pill can take: icon with title and count ([Full]), icon with title ([Name]),
 * or the icon alone ([Icon]). [TotpPillTexts] measures the width each one needs.
 */
enum class TotpPillForm { Full, Name, Icon }
