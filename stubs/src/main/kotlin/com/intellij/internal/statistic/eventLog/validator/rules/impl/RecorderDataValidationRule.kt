/*
 * Stand-in for the event log's recorder data rule, an outside class that can't be had here: written from its callers.
 */
package com.intellij.internal.statistic.eventLog.validator.rules.impl

/**
 * The revisions of the rules for a recorder's system data, client data or ids.
 */
class RecorderDataValidationRule(val revisions: List<String>)
