/*
 * Receives a licence check's outcome: authorized, failed but worth retrying, or denied with an
 * error.
 */
package com.obrera.library.services.licensing;

import com.obrera.library.services.exceptions.ErrorMessageException;

public interface LicenseCheckerCallback {
    void authorized();

    void failedRetry();

    void denied(ErrorMessageException error);
}
