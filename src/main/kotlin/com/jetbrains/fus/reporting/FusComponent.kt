package com.jetbrains.fus.reporting

/**
 * A part of the client that [FusClient] closes when it is closed.
 */
interface FusComponent {
  /**
   * The default does nothing, so components without resources need not override it.
   */
  suspend fun close() {}
}
