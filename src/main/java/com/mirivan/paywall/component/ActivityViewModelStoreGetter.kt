/*
 * Hands out the activity's ViewModelStore on each invocation, so ViewModels obtained through it
 * are kept in that activity's store.
 */
package com.mirivan.paywall.component

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreGetter(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
