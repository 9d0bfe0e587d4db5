package com.syrenex.totp

/** A decoded image as `0xAARRGGBB` pixels, row-major. */
class ArgbImage(val width: Int, val height: Int, val pixels: IntArray)
