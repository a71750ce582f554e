/*
 * Inflates a vertical row of three external sign-in buttons into itself and turns each tap into an
 * AuthExternalEvent on the injected bus. Injection has to come first, because the configuration is
 * read during setup to hide or show the Facebook button. The bus is only read when a button is
 * tapped.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obrera.library.R;
import com.obrera.library.activity.helper.auth.AuthExternalEvent;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Buttons to sign in with an external service; a tap posts a login request for that service on the
 * bus. Facebook shows only when the configuration enables it.
 */
public class LoginExternalView extends LinearLayout {

	@Inject Bus bus;
	@Inject ApplicationConfiguration configuration;

	public LoginExternalView(Context context) {
		super(context);
		initialize(context);
	}

	public LoginExternalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public LoginExternalView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	private void initialize(Context context) {
		Application.inject(this);

		setOrientation(VERTICAL);
		// Inflating comes before setupButton, whose findViewById calls look up ids from this
		// layout.
		inflate(context, R.layout.view_login_external, this);

		setupButton(R.id.login_external_facebook, AuthExternalEvent.Service.Facebook);
		setupButton(R.id.login_external_google, AuthExternalEvent.Service.Google);
		setupButton(R.id.login_external_vkontakte, AuthExternalEvent.Service.Vkontakte);

		// The Facebook button gets its click listener like the others; GONE only hides it and
		// removes it from the layout.
		findViewById(R.id.login_external_facebook).setVisibility(configuration.enableFacebook() ? VISIBLE : GONE);
	}

	/**
	 * The id must exist in the inflated layout; otherwise findViewById returns null and setting
	 * the listener throws.
	 */
	private void setupButton(int id, AuthExternalEvent.Service service) {
		// Type 1: login request.
		findViewById(id).setOnClickListener(v -> bus.post(new AuthExternalEvent(1, service)));
	}
}
