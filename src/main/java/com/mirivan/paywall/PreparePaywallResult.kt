/*
 * Outcome of preparing a paywall: either the shared Success object, or a Failure carrying a
 * NamiError. onSuccessOrElse calls exactly one of the two handlers and passes the error only to
 * onError.
 */
package com.mirivan.paywall

import com.mirivan.NamiError
import com.mirivan.NamiFailureHandler
import com.mirivan.NamiSuccessHandler

sealed class PreparePaywallResult {
    object Success: PreparePaywallResult() {
        override fun onSuccessOrElse(onSuccess: NamiSuccessHandler, onError: NamiFailureHandler<NamiError>) {
            onSuccess.invoke()
        }
    }
    data class Failure(val error: NamiError): PreparePaywallResult() {
        override fun onSuccessOrElse(onSuccess: NamiSuccessHandler, onError: NamiFailureHandler<NamiError>) {
            onError.invoke(error)
        }
    }


    abstract fun onSuccessOrElse(onSuccess: NamiSuccessHandler, onError: NamiFailureHandler<NamiError>)

}
