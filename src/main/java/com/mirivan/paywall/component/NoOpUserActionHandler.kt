/*
 * User-action callback with the five-argument handler signature that ignores every argument and
 * returns Unit, for places where a handler is required but no reaction is wanted.
 */
package com.mirivan.paywall.component

import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.paywall.NamiSKU

object NoOpUserActionHandler : Function5<UserAction, NamiSKU?, String?, String?, String?, Unit> {
    override fun invoke(
        userAction: UserAction,
        namiSKU: NamiSKU?,
        str1: String?,
        str2: String?,
        str3: String?,
    ) {
    }
}
