package com.jetbrains.fus.reporting.serialization

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Turns JSON into plain values: strings, booleans, numbers (Int, Long or Double), lists and maps.
 */
fun JsonElement.fromJsonElement(): Any? = when (this) {
  is JsonNull -> null
  is JsonPrimitive -> if (isString) content else booleanOrNull
    ?: content.toIntOrNull() ?: content.toLongOrNull() ?: content.toDoubleOrNull() ?: content
  is JsonArray -> map { it.fromJsonElement() }
  is JsonObject -> mapValues { it.value.fromJsonElement() }
}

/**
 * Keys become strings and entries with a null value are dropped; anything but a map gives an empty map.
 */
fun Any?.toStringAnyMap(): Map<String, Any> =
  (this as? Map<*, *>)?.entries?.mapNotNull { (key, value) -> value?.let { key.toString() to it } }?.toMap() ?: emptyMap()

/**
 * The inverse of [fromJsonElement]: maps and lists become JSON objects and arrays, numbers, booleans and
 * strings primitives; anything else is written as its string.
 */
fun Any?.toJsonElement(): JsonElement = when (this) {
  // A null map value is written as JSON null, but toStringAnyMap drops it on reading, so it does
  // not survive a round trip; a Long such as 5L is written as 5 and reads back as an Int.
  null -> JsonNull
  is String -> JsonPrimitive(this)
  is Number -> JsonPrimitive(this)
  is Boolean -> JsonPrimitive(this)
  is Map<*, *> -> JsonObject(entries.associate { (key, value) -> key.toString() to value.toJsonElement() })
  is Iterable<*> -> JsonArray(map { it.toJsonElement() })
  else -> JsonPrimitive(toString())
}
