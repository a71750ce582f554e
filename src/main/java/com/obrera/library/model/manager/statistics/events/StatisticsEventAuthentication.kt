/*
 * Authentication statistics events, each with a fixed event name. Enum arguments are recorded by
 * their constant names, so renaming a constant changes the reported value.
 */
package com.obrera.library.model.manager.statistics.events

object StatisticsEventAuthentication : StatisticsEvent.Factory() {
    fun authentication(form: Form, source: Source) = track("authentication") {
        this["form"] = form.name
        this["source"] = source.name
    }

    /**
     * A null source is stored as a null value under source, not left out.
     */
    fun authenticationSignUpNew(source: Source?) = track("authentication_sign_up_new") {
        this["source"] = source?.name
    }

    /**
     * putForm runs between form and method, so the stored order is form, state, error, method,
     * first_time.
     */
    fun authenticationSubmit(form: Form, state: FormState, error: FormError?, method: Method, firstTime: Boolean) = track("authentication_submit") {
        this["form"] = form.name
        putForm(this, state, error)
        this["method"] = method.name
        this["first_time"] = firstTime
    }

    /**
     * Uses the shared form helper, so the only keys are state and error.
     */
    fun authenticationSignOut(state: FormState, error: FormError?) = trackForm("authentication_sign_out", state, error)

    /**
     * Has no builder, so the parameter map is empty.
     */
    fun authenticationForgotPassword() = track("authentication_forgot_password")

    fun authenticationForgotPasswordSubmit(state: FormState, error: FormError?) = trackForm("authentication_forgot_password_submit", state, error)

    enum class Form {
        sign_in,
        sign_up
    }

    enum class Source {
        sign_in,
        sign_up,
        about,
        purchase,
        texture_chooser
    }

    enum class Method {
        email,
        facebook,
        google_plus,
        vkontakte,
        icloud
    }
}
