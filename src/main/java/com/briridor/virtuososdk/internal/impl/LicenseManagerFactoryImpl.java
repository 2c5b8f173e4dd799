package com.briridor.virtuososdk.internal.impl;

import com.briridor.common.internal.interfaces.LicenseManagerFactory;

/**
 * The download SDK's licence manager factory for the shared components.
 */
public class LicenseManagerFactoryImpl implements LicenseManagerFactory {
}
