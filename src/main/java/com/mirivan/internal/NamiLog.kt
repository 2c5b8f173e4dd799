/*
 * Sends SDK log lines to Android's log under one tag, gated by logLevel; error always logs, and
 * debug logs only at DEBUG.
 */
package com.mirivan.internal

import android.util.Log
import com.mirivan.NamiLogLevel

internal object NamiLog {

  var logLevel = NamiLogLevel.WARN

  /**
   * lazy reads logLevel once on first use, so a later change to logLevel does not change warn or
   * info output.
   */
  val warnEnabled = lazy { logLevel > NamiLogLevel.ERROR }

  val infoEnabled = lazy { logLevel > NamiLogLevel.WARN }

  val instance: NamiLog get() = this

  fun error(message: String) {
    Log.e("NAMI", message)
  }

  fun d(message: String) = debug(message)

  fun i(message: String) = info(message)

  fun e(message: String) = error(message)

  fun debug(message: String) {
    if (logLevel == NamiLogLevel.DEBUG) {
      Log.d("NAMI", message)
    }
  }

  fun info(message: String) {
    if (infoEnabled.value) {
      Log.i("NAMI", message)
    }
  }

  fun warn(message: String) {
    if (warnEnabled.value) {
      Log.w("NAMI", message)
    }
  }
}
