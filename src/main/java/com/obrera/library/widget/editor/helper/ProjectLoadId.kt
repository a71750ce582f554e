package com.obrera.library.widget.editor.helper

import com.obrera.library.model.Project

/**
 * Identifies a project to open: by its local id, its server uid or a uri to load it from.
 */
data class ProjectLoadId(val id: Long? = null, val uid: String? = null, val uri: String? = null) {
    /**
     * A null project gives both id and uid null; the uri is always null here.
     */
    constructor(project: Project?) : this(project?.id, project?.uid)
    constructor(uri: String) : this(null, null, uri)
    /**
     * id is the local id as text, as it travels in arguments; an empty or missing one is null.
     */
    constructor(id: String?, uid: String?) : this(id?.toLongOrNull(), uid)
}
