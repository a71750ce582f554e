/*
 * Describes a screen to show and, through previous, the chain of screens that back returns
 * through. toBundle and fromBundle turn the whole chain into nested bundles and back.
 */
package com.obrera.library.activity.helper.event.content;

import android.os.Bundle;

import com.obrera.library.activity.fragment.FragmentController;

/**
 * Asks the main screen to show a screen in its content container. previous is the screen that back
 * returns to, or null.
 */
public class ContentRequest {

    public final Content content;
    public final ContentRequest previous;

    ContentRequest(Content content, ContentRequest previous) {
        this.content = content;
        this.previous = previous;
    }

    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        // Only the class name is stored, so fromBundle needs a class under that name or
        // Class.forName throws ClassNotFoundException.
        bundle.putString("class", content.fragmentClass.getName());
        bundle.putBundle("arguments", content.arguments);
        if (previous != null) {
            // Each earlier request nests inside the later one, so a chain of three gives a bundle
            // holding previous, which holds previous again.
            bundle.putBundle("previous", previous.toBundle());
        }
        return bundle;
    }

    @SuppressWarnings("unchecked")
    public static ContentRequest fromBundle(Bundle bundle) throws ClassNotFoundException {
        final Bundle previous = bundle.getBundle("previous");
        return new ContentRequest(
                new Content((Class<? extends FragmentController>) Class.forName(bundle.getString("class")), bundle.getBundle("arguments")),
                previous == null ? null : fromBundle(previous));
    }

    public static class Content {

        public final Class<? extends FragmentController> fragmentClass;
        public final Bundle arguments;

        Content(Class<? extends FragmentController> fragmentClass, Bundle arguments) {
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
        }
    }
}
