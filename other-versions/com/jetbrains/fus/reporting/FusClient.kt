/*
 * Builds a client that passes each report through anonymization, validation and dispatch, and that
 * also updates metadata and closes its handlers and components. One message bus, created during
 * build, is shared by every message handler and component.
 */
package com.jetbrains.fus.reporting

import com.jetbrains.fus.reporting.model.lion4.FusReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class FusClient private constructor(
  val config: FusClientConfig,
  private val messageHandlers: List<MessageHandler<*>>,
  private val components: FusClientComponents,
) {
  class Builder {
    var messageHandlerProviders: MutableList<MessageHandlerProvider<*>> = mutableListOf()
    lateinit var config: FusClientConfig
    lateinit var componentsSupplier: FusClientComponents.Builder.() -> Unit

    /**
     * Both config and componentsSupplier are lateinit, so they must be assigned before build, or
     * it throws. The bus goes into the components builder before componentsSupplier runs, so the
     * supplier's components can use it.
     */
    fun build(): FusClient {
      val messageBus = MessageBus()
      val messageHandlers = messageHandlerProviders.map { provider -> provider.provide(messageBus) }
      val components = FusClientComponents.Builder()
        .apply { this.messageBus = messageBus }.apply(componentsSupplier).build()
      return FusClient(config, messageHandlers, components)
    }
  }

  suspend fun scheduleMetadataUpdate(scope: CoroutineScope): Job = components.metadataStorage.update(scope)

  fun updateMetadata() = components.metadataStorage.update()

  fun log(report: FusReport) {
    // When validation returns null, the report is not dispatched.
    components.reportAnonymizer.anonymize(report)
      .let { anonymizedEvent ->
        components.reportValidator.validate(anonymizedEvent)
      }
      ?.let { validatedEvents ->
        components.fusReportDispatcher.dispatchReport(validatedEvents)
      }
  }

  fun close() {
    // Message handlers are closed before the components, in list order.
    messageHandlers.forEach {
      it.close()
    }
    components.fusComponentList.forEach {
      it.close()
    }
  }
}
