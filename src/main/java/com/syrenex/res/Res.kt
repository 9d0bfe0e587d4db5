/*
 * Gives a single entry point for the package's resources. readBytes and getUri prepend the fixed
 * package resource prefix to a relative path. The empty nested objects act as receivers for
 * extension properties such as Res.drawable and Res.font.
 */
package com.syrenex.res

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.syrenex.res/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/com.syrenex.res/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
