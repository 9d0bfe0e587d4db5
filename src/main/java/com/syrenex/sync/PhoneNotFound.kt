/*
 * An IOException reporting that no phone answered.
 */
package com.syrenex.sync

import java.io.IOException

class PhoneNotFound : IOException("no phone answered")
