package com.mirivan.customer

import com.mirivan.Nami
import com.mirivan.util.NamiError

/**
 * The customer on this device: anonymous mode, the login id, and the handlers told of account
 * and journey changes.
 */
object NamiCustomerManager {

    var onNamiAccountStateHandler: ((AccountStateAction, Boolean, NamiError?) -> Unit)? = null

    var onCustomerJourneyStateHandler: ((CustomerJourneyState) -> Unit)? = null

    /** True while the device is kept anonymous: nothing about it is sent to the server. */
    fun inAnonymousMode(): Boolean = Nami.refs.store.value.isAnonymousMode

    fun isLoggedIn(): Boolean = !Nami.refs.store.value.externalId.isNullOrEmpty()

    fun loggedInId(): String = Nami.refs.store.value.externalId.orEmpty()
}
