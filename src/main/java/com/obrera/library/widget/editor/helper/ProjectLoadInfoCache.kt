package com.obrera.library.widget.editor.helper

/**
 * Looks up project load info by id, uid or uri, and tracks the one active project. All access is
 * guarded by locking on the map.
 */
class ProjectLoadInfoCache {
    private val map = mutableMapOf<ProjectLoadId, ProjectLoadInfo>()
    private var active: ProjectLoadId? = null

    fun set(info: ProjectLoadInfo) = set(ProjectLoadId(info.model), info)
    /**
     * Every stored key that matches the new id is removed, and one merged key replaces them. An id,
     * uid or uri missing from the new key is filled from the removed keys.
     */
    operator fun set(id: ProjectLoadId, info: ProjectLoadInfo): ProjectLoadInfo {
        synchronized(map) {
            // replace all matching keys with one key that keeps any known id, uid and uri
            var idV = id.id
            var uidV = id.uid
            var uriV = id.uri
            val keys = map.keys.iterator()
            while(keys.hasNext()) {
                val key = keys.next()
                if(isSame(key, id)) {
                    if(idV == null && key.id != null) idV = key.id
                    if(uidV == null && key.uid != null) uidV = key.uid
                    if(uriV == null && key.uri != null) uriV = key.uri
                    keys.remove()
                }
            }
            map[ProjectLoadId(id = idV, uid = uidV, uri = uriV)] = info
        }
        return info
    }

    /**
     * Two ids are treated as the same on an equal non-null id, an equal non-null uid, or an equal
     * non-empty uri. Two ids with no id, uid or uri at all also match each other.
     */
    private fun isSame(a: ProjectLoadId, b: ProjectLoadId) =
            a.id != null && a.id == b.id ||
            a.uid != null && a.uid == b.uid ||
            a.uri != null && a.uri?.isNotEmpty() == true && a.uri == b.uri ||
            a.id == null && a.uid == null && b.id == null && b.uid == null && a.uri == null && b.uri == null

    /**
     * Callers must hold the lock on map. The first matching key is returned.
     */
    private fun getKey(id: ProjectLoadId): ProjectLoadId? {
        val keys = map.keys.iterator()
        while(keys.hasNext()) {
            val key = keys.next()
            if (isSame(key, id)) return key
        }
        return null
    }

    private operator fun get(id: ProjectLoadId): ProjectLoadInfo? {
        synchronized(map) {
            val key = getKey(id)
            return if (key != null) map[key] else null
        }
    }

    fun setActive(id: ProjectLoadId): ProjectLoadInfo? {
        synchronized(map) {
            // The active id is stored even when no info exists for it yet, and a later set makes
            // it resolve.
            active = id
            return getActive()
        }
    }
    fun getActive() = synchronized(map) { active?.let{ this[it] } }

    fun isActive(id: ProjectLoadId?): Boolean {
        synchronized(map) {
            // Matching uses the same rules as lookup, so a partial id can still match the active
            // one.
            return id != null && active != null && active?.let { isSame(id, it) } == true
        }
    }

    fun clear() = synchronized(map) {
        map.clear()
        active = null
    }
}
