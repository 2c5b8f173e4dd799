/*
 * Returns the activity's default ViewModelProvider factory, read from the activity each time it is
 * invoked rather than held.
 */
package com.mirivan.paywall.component

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ActivityViewModelFactoryGetter(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
