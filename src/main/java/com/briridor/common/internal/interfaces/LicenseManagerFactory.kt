package com.briridor.common.internal.interfaces

/**
 * The host's factory of licence managers, set through CommonUtil.setLicenseManagerFactory.
 */
interface LicenseManagerFactory
