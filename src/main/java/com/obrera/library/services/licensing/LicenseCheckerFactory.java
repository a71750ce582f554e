package com.obrera.library.services.licensing;

/**
 * Picks the licence checker for one of the ApplicationConfiguration.LICENSING_ types.
 */
public interface LicenseCheckerFactory {
    /**
     * In the standard factory an unknown type still gets a checker, never null.
     */
    LicenseChecker<Object> create(int licensingType);
}
