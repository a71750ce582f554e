/*
 * Downloads one URI through System.openConnectionApi and parses the whole body as a single JSON
 * object.
 */
package com.obrera.library.services.download

import com.obrera.library.services.utility.System
import java.nio.charset.Charset
import org.apache.commons.io.IOUtils
import org.json.JSONObject

class DownloadUriLoaderJson : DownloadUriLoader<JSONObject> {
    @Throws(Throwable::class)
    override fun load(uri: DownloadUri) : JSONObject {
        val connection = System.openConnectionApi(uri.uri)
        try {
            // Decoded with the platform default charset; disconnect in finally runs whether
            // parsing succeeds or throws.
            connection.inputStream.use { return JSONObject(IOUtils.toString(it, Charset.defaultCharset())) }
        }finally {
            connection.disconnect()
        }
    }
}
