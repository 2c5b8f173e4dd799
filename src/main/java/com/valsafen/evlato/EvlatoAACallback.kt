/*
 * Declares a listener that receives named events carrying a React Native map payload.
 */
package com.valsafen.evlato

import com.facebook.react.bridge.WritableMap

interface EvlatoAACallback {
  fun onEvent(eventName: String, params: WritableMap)
}
