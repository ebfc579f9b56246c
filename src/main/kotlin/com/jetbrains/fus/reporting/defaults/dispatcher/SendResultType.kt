/*
 * There are three send outcomes; SEND_DISABLED counts as neither success nor failure under the two
 * flags below.
 */
package com.jetbrains.fus.reporting.defaults.dispatcher

public enum class SendResultType {
  SUCCESS,
  FAILURE,
  SEND_DISABLED;

  val success: Boolean
    get() = this == SUCCESS

  val failure: Boolean
    get() = this == FAILURE
}
