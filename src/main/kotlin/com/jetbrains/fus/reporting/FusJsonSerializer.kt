/*
 * Turns any object into JSON text, compact or pretty, and parses JSON back into an instance of a
 * Java or Kotlin class.
 */
package com.jetbrains.fus.reporting

import kotlin.reflect.KClass

interface FusJsonSerializer : FusComponent {
  fun toJson(obj: Any?, isPretty: Boolean = false): String
  fun <T : Any> fromJson(json: String, clazz: Class<T>): T
  fun <T : Any> fromJson(json: String, clazz: KClass<T>): T
}
