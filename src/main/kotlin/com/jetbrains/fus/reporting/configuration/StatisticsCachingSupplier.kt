/*
 * Caches the supplier's value and, under a lock, recomputes it once timeoutMs milliseconds or more
 * have passed since the last computation.
 */
package com.jetbrains.fus.reporting.configuration

import java.util.function.Supplier

class StatisticsCachingSupplier<T>(
  private val valueSupplier: Supplier<out T>,
  private val timeoutMs: Long
) : Supplier<T?> {

  private var lastCalcTime = 0L
  private var cache: T? = null

  @Synchronized
  override fun get(): T? {
    if (hasUpToDateValue()) return cache
    // A null result is cached like any other value until the timeout passes.
    cache = valueSupplier.get()
    lastCalcTime = System.currentTimeMillis()
    return cache
  }

  @Synchronized
  private fun hasUpToDateValue(): Boolean = timeoutMs > (System.currentTimeMillis() - lastCalcTime)
}
