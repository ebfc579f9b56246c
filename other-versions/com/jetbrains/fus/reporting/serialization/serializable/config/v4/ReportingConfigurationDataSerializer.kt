/*
 * Exposes the model class as a KSerializer by delegating to the generated serializer of its
 * serializable mirror. Decoding reads the mirror and then unwraps it, and encoding wraps the value
 * first, so the mirror classes alone define the wire format.
 */
package com.jetbrains.fus.reporting.serialization.serializable.config.v4

import com.jetbrains.fus.reporting.model.config.v4.ReportingConfigurationData
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ReportingConfigurationDataSerializer : KSerializer<ReportingConfigurationData> {

  /**
   * Reusing the mirror's descriptor means a format sees the same field names and structure that
   * serialize and deserialize actually write and read.
   */
  override val descriptor: SerialDescriptor = ReportingConfigurationDataSerializable.serializer().descriptor

  override fun deserialize(decoder: Decoder): ReportingConfigurationData {
    return decoder.decodeSerializableValue(ReportingConfigurationDataSerializable.serializer()).unwrap()
  }

  override fun serialize(encoder: Encoder, value: ReportingConfigurationData) {
    encoder.encodeSerializableValue(ReportingConfigurationDataSerializable.serializer(), value.wrap())
  }
}
