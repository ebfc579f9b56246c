/*
 * Collects field definitions in three lists (ids, clientData, systemData) through the register
 * methods, and turns them into a LogEvent when logEvent is called. Each list is resolved
 * separately into a name-to-string map. A field's value comes from its provider, then from a
 * matching dynamic field, then from a placeholder if the field is required. Fields must be
 * registered before logEvent for them to appear in the event.
 */
package com.jetbrains.fus.reporting.schema

import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import com.jetbrains.fus.reporting.model.userIdToBucket

class RecorderDefinition(val fusRecorder: FusRecorder) {

    // placeholder value for required fields that have no value
    private val MISSING = lazy {
        "MISSING"
    }

    val ids = mutableListOf<RecorderField<String>>()
    val clientData = mutableListOf<RecorderField<*>>()
    val systemData = mutableListOf<RecorderField<*>>()


    /**
     * Wraps the name in a StringEventField.ValidatedByRegexp, adds it to ids, and returns that
     * field. Callers pass it back in dynamicFields to supply a value.
     */
    fun registerId(name: String, required: Boolean, provider: (() -> String)? = null) : EventField<String> {
        val field = RecorderField(StringEventField.ValidatedByRegexp(name, "", "hash"), required, provider)
        ids.add(field)
        return field.field
    }

    fun registerId(field: EventField<String>, required: Boolean, provider: (() -> String)? = null) : EventField<String> {
        val recorderField = RecorderField(field, required, provider)
        ids.add(recorderField)
        return recorderField.field
    }

    /**
     * Registration order sets map order, because toMap keeps insertion order. If two fields share
     * a name, the later one's value wins.
     */
    fun registerClientData(field: EventField<String>, required: Boolean, provider: (() -> String)? = null) : EventField<String> {
        val recorderField = RecorderField(field, required, provider)
        clientData.add(recorderField)
        return recorderField.field
    }

    fun registerSystemData(field: EventField<String>, required: Boolean, provider: (() -> String)? = null) : EventField<String> {
        val recorderField = RecorderField(field, required, provider)
        systemData.add(recorderField)
        return recorderField.field
    }

    fun logEvent(productCode: String, internal: Boolean, time: Long = System.currentTimeMillis(), build: String,
                 session: String, group: LogEventGroup, event: LogEventAction, dynamicFields: List<EventPair<String>>? = null): LogEvent {

        // the bucket is taken from userId, or from orgId when no userId is given
        val id = (dynamicFields?.find { it.field.name == "userId" }
            ?: dynamicFields?.find { it.field.name == "orgId" })?.data ?: "0"
        // collectRecorderData runs once per list, so the same dynamicFields are searched three
        // times.
        return LogEvent(this.fusRecorder, productCode, collectRecorderData(ids, dynamicFields), internal, time, build,
            session, group, userIdToBucket(id),
            event, collectRecorderData(systemData, dynamicFields), collectRecorderData(clientData, dynamicFields))
    }

    private fun collectRecorderData(recorderData: List<RecorderField<*>>, dynamicFields: List<EventPair<String>>? = null): Map<String, String> {
        return recorderData
            .mapNotNull {
                val field = it.field
                val provider = it.provider
                // A provider that returns null falls through to the dynamic lookup instead of
                // yielding null.
                val value = provider?.invoke()
                if (value != null) {
                    field.name to value
                } else {
                    // Matches by field equality, unlike logEvent's userId and orgId lookups, which
                    // match by name only.
                    val dynamic = dynamicFields?.find { it.field == field }
                    if (dynamic != null) {
                        field.name to dynamic.data
                    } else {
                        // For example, an optional field with no provider and no match is dropped,
                        // while a required one maps to "MISSING".
                        if (!it.required)
                            null
                        else
                            field.name to MISSING.value            }
                }
            }.toMap() as Map<String, String>
    }

}
