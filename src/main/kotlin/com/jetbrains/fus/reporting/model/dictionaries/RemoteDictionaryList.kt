package com.jetbrains.fus.reporting.model.dictionaries

import kotlinx.serialization.Serializable

/**
 * File names of the dictionaries that are published for a recorder.
 */
@Serializable
data class RemoteDictionaryList(val dictionaries: List<String> = emptyList())
