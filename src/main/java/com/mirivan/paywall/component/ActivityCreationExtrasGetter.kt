/*
 * Supplies the activity's default ViewModel creation extras, reading them from the activity at
 * each invocation.
 */
package com.mirivan.paywall.component

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class ActivityCreationExtrasGetter(private val activity: ComponentActivity) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
}
