package com.jetbrains.fus.reporting.defaults.dispatcher

/**
 * Provides hooks that can be defined and used to extend the dispatching flow.
 */
class DispatcherExtensions<E> {

    /**
     * Definition of an action that occurs for an event before it is written.
     *
     * Handy in case you need to do something with the event before it is written.
     */
    var preEventWrite: E.() -> E = { this }

    /**
     * Definition of an action that occurs before an event-set is sent.
     *
     * Use-cases for that kind of extension is some kind of minification, or rejection (not sending) of unwanted events.
     */
    var preEventsSend: List<E>.() -> List<E> = { this }

    /**
     * Definition of an action that occurs after the dispatcher is closed.
     * By default it sends the remaining events.
     */
    var postClose: suspend AbstractSimpleReportDispatcher<*, *>.() -> Unit = { send() }

}
