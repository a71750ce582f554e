/*
 * Joins a mirror root and a path, adding a slash only when root lacks one.
 */
package com.obrera.library.services.download

class DownloadUri(val root: String, path: String){
    val uri = "$root${if(root.endsWith("/")) "" else "/"}$path"
}
