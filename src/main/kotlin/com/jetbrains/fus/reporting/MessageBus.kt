package com.jetbrains.fus.reporting

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * As a data class, two Topic instances with the same name and type are equal and reach the same
 * subscribers.
 */
data class Topic<T : Any>(val name: String, val type: KClass<T>)

/**
 * Delivers each published message to the subscribers of its topic. Every subscriber gets its messages in the order
 * they were published, in a coroutine of the bus's scope, so publishing never waits for a handler.
 */
class MessageBus(private val scope: CoroutineScope) {
  /**
   * Copy-on-write lets publish iterate while subscribe or unsubscribe run on other threads.
   */
  private val handlers = CopyOnWriteArrayList<MessageHandler<*>>()

  fun <T : Any> publish(topic: Topic<T>, message: T) {
    // The cast holds because a handler is stored under its own Topic<T>, and topic equality
    // includes the type.
    @Suppress("UNCHECKED_CAST")
    handlers.filter { it.topic == topic }.forEach { (it as MessageHandler<T>).deliver(message) }
  }

  fun <T : Any> subscribe(topic: Topic<T>, handler: (T) -> Unit): MessageHandler<T> =
    MessageHandler(this, topic, handler).also { handlers.add(it) }

  internal fun unsubscribe(handler: MessageHandler<*>) {
    handlers.remove(handler)
  }

  internal fun <T> consume(channel: Channel<T>, handler: (T) -> Unit) {
    // The loop ends once the channel is closed and drained, which also ends this coroutine.
    scope.launch { for (message in channel) handler(message) }
  }
}

/**
 * A subscription to a topic; closing it unsubscribes, after the messages already published are handled.
 */
class MessageHandler<T : Any> internal constructor(
  private val messageBus: MessageBus,
  val topic: Topic<T>,
  handler: (T) -> Unit,
) : AutoCloseable {
  /**
   * With unlimited capacity, trySend succeeds while the channel is open. After close, the result
   * is ignored and the message is dropped.
   */
  private val channel = Channel<T>(Channel.UNLIMITED)

  init {
    messageBus.consume(channel, handler)
  }

  internal fun deliver(message: T) {
    channel.trySend(message)
  }

  override fun close() {
    // Unsubscribing first stops new deliveries before the channel closes.
    messageBus.unsubscribe(this)
    channel.close()
  }
}

fun interface MessageHandlerProvider<T : Any> {
  fun provide(messageBus: MessageBus): MessageHandler<T>
}
