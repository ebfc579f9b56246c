/*
 * FusClient takes events from its caller and passes them to a set of components. Depending on
 * config.enableAsyncEventLogging, each operation is either launched on the client's own coroutine
 * scope or run to completion on the calling thread. The Builder creates a private scope and a
 * single MessageBus, then shares that bus between the message handlers and the components. Closing
 * shuts down the components first, then the handlers, and finally cancels the scope.
 */
package com.jetbrains.fus.reporting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * FUS clients use this class to report events.
 */
class FusClient<E, R> private constructor(
  val config: FusClientConfig,
  private val messageHandlers: List<MessageHandler<*>>,
  internal val components: FusClientComponents<E, R>,
  private val coroutineScope: CoroutineScope,
) : FeatureUsageLogWriter<E> {

  private inline fun executeAsync(crossinline block: suspend CoroutineScope.() -> Unit) {
    if (config.enableAsyncEventLogging) {
      coroutineScope.launch { block() }
    }
    else {
      runBlockingPlatform { block() }
    }
  }

  /**
   * Builder for [FusClient].
   */
  class Builder<E, R> {
    lateinit var config: FusClientConfig
    lateinit var componentsSupplier: (FusClientComponents.Builder<E, R>) -> Unit
    var parentScope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    var messageHandlerProviders: List<MessageHandlerProvider<*>> = ArrayList()

    fun build(): FusClient<E, R> {
      // Adding a fresh SupervisorJob replaces the parent's Job in the context. As a result,
      // cancelling this scope in close leaves parentScope running, and one failed launch does not
      // cancel the others.
      val coroutineScope = CoroutineScope(parentScope.coroutineContext + SupervisorJob())
      val messageBus = MessageBus(coroutineScope)

      // Each provider is handed the same messageBus that the components receive below.
      val messageHandlers: List<MessageHandler<*>> = messageHandlerProviders
        .map { provider -> provider.provide(messageBus) }

      // The config and messageBus are set before componentsSupplier runs, so the supplier can read
      // them or replace them. Both lateinit fields must be assigned before build is called.
      val componentsBuilder: FusClientComponents.Builder<E, R> = FusClientComponents.Builder()
      componentsBuilder.config = config
      componentsBuilder.messageBus = messageBus
      componentsSupplier(componentsBuilder)
      val components: FusClientComponents<E, R> = componentsBuilder.build()

      return FusClient(
        config, messageHandlers,
        components, coroutineScope
      )
    }
  }

  fun scheduleSend(): Job {
    // The send runs only in the background, even when async logging is off.
    return coroutineScope.launch {
      components.fusReportDispatcher
        .scheduleSend()
    }
  }

  fun scheduleMetadataUpdate(): Job {
    // Both updates are children of the returned Job, so it completes only after both have
    // finished.
    return coroutineScope.launch {
      launch(block = FusClientScheduleRemoteConfigUpdateClosure(this@FusClient))

      launch(block = FusClientScheduleMetadataStorageUpdateClosure(this@FusClient))
    }
  }

  fun updateMetadata() {
    if (config.enableAsyncEventLogging) {
      coroutineScope.launch(block = FusClientUpdateMetadataAsyncClosure(this))
    }
    else {
      runBlockingPlatform(FusClientUpdateMetadataBlockingClosure(this))
    }
  }

  fun flushEvents() {
    if (config.enableAsyncEventLogging) {
      coroutineScope.launch(block = FusClientFlushEventsAsyncClosure(this))
    }
    else {
      runBlockingPlatform(FusClientFlushEventsBlockingClosure(this))
    }
  }

  override fun queueEvent(event: E) {
    if (config.enableAsyncEventLogging) {
      coroutineScope.launch(block = FusClientQueueEventAsyncClosure(this, event))
    }
    else {
      runBlockingPlatform(FusClientQueueEventBlockingClosure(this, event))
    }
  }

  /**
   * Each close failure is printed and skipped, so the remaining components and handlers still get
   * closed.
   */
  internal suspend fun closeInternal() {
    components.fusComponentList
      .forEach {
        try {
          it.close()
        }
        catch (e: Exception) {
          e.printStackTrace()
        }
      }
    // give other coroutines a chance to run before the handlers are closed
    yield()

    messageHandlers
      .forEach {
        try {
          it.close()
        }
        catch (e: Exception) {
          e.printStackTrace()
        }
      }

    // Cancelling the scope also cancels any launched work that has not finished yet.
    coroutineScope.cancel()
  }

  /**
   * After closing, it won't be possible to use this instance.
   */
  fun close() {
    // The caller blocks until every component and handler has been closed.
    runBlockingPlatform {
      closeInternal()
    }
  }
}
