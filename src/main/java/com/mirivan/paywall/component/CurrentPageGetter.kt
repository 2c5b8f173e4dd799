/*
 * Wraps a pager state as a no-argument function that reads its current page anew on every call.
 */
package com.mirivan.paywall.component

import com.google.accompanist.pager.PagerState

class CurrentPageGetter(private val state: PagerState) : Function0<Int> {
    override fun invoke(): Int {
        return this.state.currentPage
    }
}
