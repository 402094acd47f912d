/*
 * Res is the root receiver for resource accessors, and its nested objects exist only to scope each
 * kind's extension properties. readBytes and getUri prefix a relative path with the resource
 * directory before delegating to the library.
 */
@file:OptIn(InternalResourceApi::class)

package app.ghostly.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * For example, "font/onest_bold.ttf" is read from
   * composeResources/app.ghostly.resources/font/onest_bold.ttf. The call suspends while the bytes
   * load.
   */
  public suspend fun readBytes(path: String): ByteArray = 
      readResourceBytes("composeResources/app.ghostly.resources/$path")

  public fun getUri(path: String): String = 
      getResourceUri("composeResources/app.ghostly.resources/$path")
}
