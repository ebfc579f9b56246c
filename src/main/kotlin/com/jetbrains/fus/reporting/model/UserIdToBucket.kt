package com.jetbrains.fus.reporting.model

/**
 * Maps a user id to one of 256 buckets; the same id always lands in the same bucket.
 */
fun userIdToBucket(id: String): Int = Math.floorMod(id.hashCode(), 256)
