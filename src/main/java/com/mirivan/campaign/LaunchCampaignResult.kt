package com.mirivan.campaign

import com.mirivan.NamiError
import com.mirivan.NamiFailureHandler
import com.mirivan.NamiSuccessHandler

/**
 * LaunchCampaignResult represents either the success or failure of an attempt to launch campaigns.
 */
sealed class LaunchCampaignResult {
    /**
     * A success is returned if the campaign was launched successfully.
     */
    object Success : LaunchCampaignResult() {
        /**
         * Success never calls onError, so exactly one handler runs per call.
         */
        override fun onSuccessOrElse(onSuccess: NamiSuccessHandler, onError: NamiFailureHandler<NamiError>) {
            onSuccess.invoke()
        }
    }

    /**
     * A failure is returned if the campaign was not able to be launched
     */
    data class Failure(val error: NamiError) : LaunchCampaignResult() {
        /**
         * The wrapped error is passed on unchanged, and onSuccess is not called.
         */
        override fun onSuccessOrElse(onSuccess: NamiSuccessHandler, onError:  NamiFailureHandler<NamiError>) {
            onError.invoke(error)
        }
    }

    /**
     * onSuccessOrElse provides a convenient way to handle success or failure result
     * using designated success or failure callbacks.
     */
    abstract fun onSuccessOrElse(onSuccess: NamiSuccessHandler, onError: NamiFailureHandler<NamiError>)
}
