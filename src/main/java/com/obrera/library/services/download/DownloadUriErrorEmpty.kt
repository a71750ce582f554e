/*
 * Signals that a load was given no mirror URIs at all.
 */
package com.obrera.library.services.download

class DownloadUriErrorEmpty: Exception()
