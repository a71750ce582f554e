/*
 * Wraps the last failure when no mirror of a load succeeded.
 */
package com.obrera.library.services.download

class DownloadUriError(error: Throwable): Exception(error)
