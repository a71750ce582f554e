/*
 * Signals that every mirror was skipped as disabled, with no attempt failing.
 */
package com.obrera.library.services.download

class DownloadUriErrorNoValidMirrors: Exception()
