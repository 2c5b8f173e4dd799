package com.briridor.common.utility

import com.briridor.common.Common

/**
 * The outcome of a licence check ([licenseState]) with the limits read from the licence.
 */
class LicenseValues @JvmOverloads constructor(code: Int, val maxSdk: String = "", val expireDate: Long = 0, val expireDays: Long = 0) {
    val licenseState = Common.LicenseError(code)
}
