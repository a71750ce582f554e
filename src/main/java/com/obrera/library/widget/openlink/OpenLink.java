package com.obrera.library.widget.openlink;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;

import javax.inject.Inject;

/**
 * Opens links: web pages in a custom tab in the app's colors (or the browser), other links such as
 * mailto with the app that handles them.
 */
public class OpenLink {

	@Inject
	public OpenLink() {
	}

	public void open(Activity activity, String url) {
		final Uri uri = Uri.parse(url);
		try {
			// The scheme comparison ignores case, and a link with no scheme fails both checks, so
			// it goes to the app that views it.
			if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
				new CustomTabsIntent.Builder()
						.setToolbarColor(ContextCompat.getColor(activity, R.color.ui_toolbar_background))
						.build()
						.launchUrl(activity, uri);
			} else {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		} catch (ActivityNotFoundException e) {
			// Either branch can find no app to take the link; a message naming the link is shown
			// instead of the app crashing.
			HelperMessage.show(activity, R.string.error_link_no_application, url);
		}
	}
}
