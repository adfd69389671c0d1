/*
 * Defines five logging levels, verbose to error, each taking a message and an optional throwable.
 */
package io.cloudx.sdk

interface CloudXLogger {
  //Verbose
  fun v(message: String, throwable: Throwable? = null)

  //Debug
  fun d(message: String, throwable: Throwable? = null)

  //Info
  fun i(message: String, throwable: Throwable? = null)

  //Warn
  fun w(message: String, throwable: Throwable? = null)

  //Error
  fun e(message: String, throwable: Throwable? = null)
}
