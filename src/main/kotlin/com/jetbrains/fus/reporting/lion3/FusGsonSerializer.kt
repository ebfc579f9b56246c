/*
 * Converts a validated report to JSON text with one shared Gson instance, whose naming strategy
 * decides each field's JSON key.
 */
package com.jetbrains.fus.reporting.lion3

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import java.lang.reflect.Field

object FusGsonSerializer {
    fun serialize(request: ValidatedFusReport): String {
        return gson.toJson(request)
    }

    // Only recorderVersion gets a different JSON name; other fields keep their own.
    private fun fieldName(f: Field): String {
        return when (f.name) {
            "recorderVersion" -> "recorder_version"
            else -> f.name
        }
    }

    /**
     * Built once when the object initializes and reused by every serialize call.
     */
    private val gson: Gson = GsonBuilder()
        .setFieldNamingStrategy(::fieldName)
        .create()
}
