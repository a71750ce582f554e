/*
 * Generic statistics events for the landing page, the support form, folder changes and sharing.
 * Each is sent through the Factory track helpers with enum names as values.
 */
package com.obrera.library.model.manager.statistics.events

object StatisticsEventGeneric : StatisticsEvent.Factory() {
    fun landing() = track("landing")

    fun landingAgree() = track("landing_agree") {
        // LandingType has only gdpr, so this value never changes.
        this["type"] = LandingType.gdpr.name
    }

    fun supportForm() = track("support_form")

    fun supportFormSubmit(state: FormState, error: FormError?) = trackForm("support_form_submit", state, error)

    fun folderAction(type: FolderType, action: FolderAction, state: FormState) = track("folder_action") {
        this["type"] = type.name
        this["action"] = action.name
        // putError is false, so this event records state but never an error key.
        putForm(this, state, null, false)
    }

    /**
     * method_raw is stored as passed, null included, next to the enum method name.
     */
    fun shared(type: ShareType, method: ShareMethod, method_raw: String?) = track("shared") {
        this["type"] = type.name
        this["method"] = method.name
        this["method_raw"] = method_raw
    }


    enum class ShareType {
        project,
        snapshot
    }

    enum class ShareMethod {
        copy,
        email,
        facebook,
        other
    }

    enum class FolderType { projects, snapshots, textures }
    enum class FolderAction { create, edit, remove }
    enum class LandingType { gdpr }
}
