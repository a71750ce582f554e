/*
 * Records snapshot-screen analytics events through the inherited track builder, storing enum
 * arguments by their constant names. The create and finished events pass their FormState to
 * putForm with fixed null and false arguments.
 */
package com.obrera.library.model.manager.statistics.events

object StatisticsEventSnapshots : StatisticsEvent.Factory() {

    fun snapshots(folder: String?, source: Source?) {
        track("snapshots") {
            put("folder", folder)
            // A null Source gives a null value through the safe call, and "archive" is always
            // false for this event.
            put("source", source?.name)
            put("archive", false)
        }
    }

    fun snapshotsSnapshotAction(action: Action, state: FormState?) {
        track("snapshots_snapshot_action") {
            put("action", action.name)
            put("state", state?.name)
        }
    }

    fun snapshotsSnapshotCreate(type: Type, target: Target, state: FormState) {
        track("snapshots_snapshot_create") {
            put("type", type.name)
            put("target", target.name)
            putForm(this, state, null, false)
        }
    }

    fun snapshotsSnapshotFinished(type: Type, state: FormState) {
        track("snapshots_snapshot_finished") {
            put("type", type.name)
            putForm(this, state, null, false)
        }
    }

    enum class Target { cloud, device }
    enum class Source { menu, text_rendered }
    enum class Action { open, share, to_folder, remove_from_folder, archive, restore, download }
    enum class Type { screenshot, draft, hd, medium, low, full_hd }
}
