package com.obrera.library.services.licensing;

import com.obrera.library.application.ApplicationConfiguration;

import javax.inject.Inject;

public class LicenseCheckerFactoryStandard implements LicenseCheckerFactory {

    @Inject
    public LicenseCheckerFactoryStandard() {
    }

    /**
     * A type without a checker fails instead of letting every check pass.
     */
    @SuppressWarnings("unchecked")
    @Override
    public LicenseChecker<Object> create(int licensingType) {
        final LicenseChecker<?> checker;
        if (licensingType == ApplicationConfiguration.LICENSING_GOOGLE) {
            checker = new LicenseCheckerGoogle();
        } else if (licensingType == ApplicationConfiguration.LICENSING_NONE) {
            checker = new LicenseCheckerNone();
        } else {
            throw new RuntimeException("Unsupported licensing type");
        }
        return (LicenseChecker<Object>) checker;
    }
}
