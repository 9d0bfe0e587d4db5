package com.syrenex

/**
 * A third-party component bundled with the app, the name of its license and the file holding the
 * license text.
 */
internal data class Attribution(val name: String, val licenseName: String, val licenseFile: String)
