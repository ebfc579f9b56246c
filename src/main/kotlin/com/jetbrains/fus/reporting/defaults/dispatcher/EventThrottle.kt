package com.jetbrains.fus.reporting.defaults.dispatcher

import com.jetbrains.fus.reporting.MessageBus
import com.jetbrains.fus.reporting.REMOTE_CONFIG_OPTIONS_UPDATED
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.hours

/**
 * Limits how many events are recorded an hour, in all and by group; a group is alerted of once when it passes its
 * alert threshold. The thresholds follow the options dataThreshold, groupDataThreshold and groupAlertThreshold of
 * the remote configuration.
 */
class EventThrottle<E>(
  messageBus: MessageBus,
  private val recorderVersion: String,
  private val systemLogGroupId: String,
  val getGroupId: (E) -> String,
  val getGroupVersion: (E) -> String,
  val copyEvent: (eventId: String, groupId: String, groupVersion: String, event: E) -> E,
) {
  private val periodMs = 1.hours.inWholeMilliseconds
  /**
   * Volatile because the options handler writes these while tryPass reads them to build windows
   * for new groups.
   */
  @Volatile private var groupThreshold = 8000
  @Volatile private var groupAlertThreshold = 6000
  /**
   * The total window exists from construction; group windows are created on a group's first event,
   * starting at that event's time.
   */
  private val total = EventsRateWindowThrottle(16000, periodMs, System.currentTimeMillis())
  private val groups = ConcurrentHashMap<String, EventsRateWindowThrottle>()
  private val groupAlerts = ConcurrentHashMap<String, EventsRateWindowThrottle>()

  private val optionsHandler = messageBus.subscribe(REMOTE_CONFIG_OPTIONS_UPDATED) { options ->
    options["dataThreshold"]?.toIntOrNull()?.let(total::setThreshold)
    // Covers windows created later, through the stored default, and windows that already exist.
    options["groupDataThreshold"]?.toIntOrNull()?.let { value -> groupThreshold = value; groups.values.forEach { it.setThreshold(value) } }
    options["groupAlertThreshold"]?.toIntOrNull()?.let { value -> groupAlertThreshold = value; groupAlerts.values.forEach { it.setThreshold(value) } }
  }

  suspend fun tryPass(groupId: String, now: Long): EventsRateResult {
    // Total is checked first and each denial returns at once, so a denied event never reaches the
    // group or alert windows.
    when (total.tryPass(now)) {
      EventRateThrottleResult.DENY_AND_REPORT -> return EventsRateResult(EventsRateResultType.DENIED_TOTAL, true)
      EventRateThrottleResult.DENY -> return EventsRateResult(EventsRateResultType.DENIED_TOTAL, false)
      EventRateThrottleResult.ACCEPT -> {}
    }
    when (groups.computeIfAbsent(groupId) { EventsRateWindowThrottle(groupThreshold, periodMs, now) }.tryPass(now)) {
      EventRateThrottleResult.DENY_AND_REPORT -> return EventsRateResult(EventsRateResultType.DENIED_GROUP, true)
      EventRateThrottleResult.DENY -> return EventsRateResult(EventsRateResultType.DENIED_GROUP, false)
      EventRateThrottleResult.ACCEPT -> {}
    }
    // The alert window never blocks an event: only its DENY_AND_REPORT becomes ALERT_GROUP, any
    // other outcome is ACCEPTED.
    val alert = groupAlerts.computeIfAbsent(groupId) { EventsRateWindowThrottle(groupAlertThreshold, periodMs, now) }.tryPass(now)
    return if (alert == EventRateThrottleResult.DENY_AND_REPORT) EventsRateResult(EventsRateResultType.ALERT_GROUP, true)
    else EventsRateResult(EventsRateResultType.ACCEPTED, false)
  }

  /**
   * The group and version of the event that reports a denial: the system log group, at the recorder's version,
   * when the total limit was reached, else the event's own group.
   */
  fun determineErrorGroup(result: EventsRateResult, event: E): Pair<String, String> =
    if (result.type == EventsRateResultType.DENIED_TOTAL) systemLogGroupId to recorderVersion
    else getGroupId(event) to getGroupVersion(event)

  fun close() {
    optionsHandler.close()
  }
}
