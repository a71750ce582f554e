/*
 * Hosts one FragmentController inside a Fragment and passes lifecycle, menu, back, configuration
 * and UI-state calls on to it. When no controller is attached, each call does nothing or falls
 * back to the default behaviour. A controller is attached through factory or setup, which get it
 * from Application.get, link it back to this proxy, and store its arguments and a default saved
 * state. On save, the controller's class name, arguments and own state go into one nested bundle.
 * On recreate, onCreate or onCreateView read that bundle and rebuild the controller by class name
 * if none is attached.
 */
package com.obrera.library.activity.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;

import rx.Observable;

public class FragmentControllerProxy extends Fragment implements HasUiState {

    /**
     * Controller that receives the forwarded calls; null means the proxy is empty, and every
     * forwarding method checks for that.
     */
    private FragmentController content = null;
    /**
     * Last non-null bundle any lifecycle method received, exposed through getSavedInstanceState.
     */
    private Bundle savedInstanceStateCache = null;
    /**
     * Fallback state given at setup, read whenever the framework passes a null bundle, as on a
     * proxy's first creation.
     */
    private Bundle savedInstanceStateDefault = null;

    void setSavedInstanceStateDefault(Bundle state) {
        savedInstanceStateDefault = state;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilds the controller from the saved class name only when none is attached; any
        // reflection or setup error is swallowed, so the proxy simply stays empty.
        final InternalState state = getInternalSavedInstanceState(savedInstanceState);
        if (content == null && state.contentClass != null)
            try {
                setup(this, (Class<? extends FragmentController>) Class.forName(state.contentClass), state.contentArguments, savedInstanceState);
            } catch (Throwable e) {
                //Ignore
            }
        if (content != null) {
            content.onCreate(state.contentState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final InternalState state = getInternalSavedInstanceState(savedInstanceState);
        if (content != null) {
            content.onActivityCreated(state.contentState);
        }
    }


    /**
     * Uses the framework bundle, or the setup default if that is null, then unwraps the nested
     * "ProxyState" entry when present; a bundle without it is read as internal state directly.
     * With neither bundle an empty InternalState is returned, so callers never receive null.
     */
    private InternalState getInternalSavedInstanceState(Bundle savedInstanceState) {
        // Side effect: caches the bundle so getSavedInstanceState can return it later.
        if (savedInstanceState != null)
            savedInstanceStateCache = savedInstanceState;
        if (savedInstanceState == null)
            savedInstanceState = savedInstanceStateDefault;

        if (savedInstanceState != null && savedInstanceState.containsKey(InternalState.BUNDLE_KEY))
            savedInstanceState = savedInstanceState.getBundle(InternalState.BUNDLE_KEY);

        return savedInstanceState == null ? new InternalState() : new InternalState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final InternalState state = getInternalSavedInstanceState(savedInstanceState);
        // Repeats the rebuild attempt from onCreate in case no controller was attached there.
        if (content == null && state.contentClass != null)
            try {
                setup(this, (Class<? extends FragmentController>) Class.forName(state.contentClass), state.contentArguments, savedInstanceState);
            } catch (Throwable e) {
                //Ignore
            }

        if (content != null)
            return content.onCreateView(inflater, container, state.contentState);

        // An empty proxy falls back to the default Fragment view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public Bundle getSavedInstanceState() {
        return savedInstanceStateCache;
    }

    public boolean isEmpty() {
        return content == null;
    }

    public boolean onBackPressed() {
        // False when empty, so the caller handles back itself.
        return content != null && content.onBackPressed();
    }

    public void hide() {
        if (content != null)
            content.hide();
    }

    public boolean contentInstanceOf(Class<? extends FragmentController> contentClass) {
        // True when the controller's class is the given class or a subclass of it; false when
        // empty.
        return content != null && contentClass.isAssignableFrom(content.getClass());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (content != null)
            content.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (content != null)
            content.onPause();
    }

    @Override
    public void onDestroy() {
        // The controller is torn down before the Fragment's own teardown.
        if (content != null)
            content.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (content != null)
            content.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (content != null)
            content.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nesting under BUNDLE_KEY is what getInternalSavedInstanceState looks for; building
        // InternalState here asks the controller to write its own state.
        outState.putBundle(InternalState.BUNDLE_KEY, new InternalState(this).toBundle());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (content != null)
            content.onConfigurationChanged(newConfig);
    }

    @Override
    public UiState getUiState(Context context) {
        // Null when empty or when the controller does not implement HasUiState.
        return content instanceof HasUiState ? ((HasUiState) content).getUiState(context) : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The controller gets the first chance, then the default handling; an empty proxy reports
        // the item as handled.
        return content == null || content.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);

    }

    /**
     * Wraps any checked exception from controller lookup in a RuntimeException.
     */
    public static FragmentControllerProxy factory(Class<? extends FragmentController> contentClass, @Nullable Bundle contentArguments, @Nullable Bundle savedInstanceState) {
        final FragmentControllerProxy proxy = new FragmentControllerProxy();
        try {
            return setup(proxy, contentClass, contentArguments, savedInstanceState);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static FragmentControllerProxy setup(FragmentControllerProxy proxy, Class<? extends FragmentController> contentClass, @Nullable Bundle contentArguments, @Nullable Bundle savedInstanceState) throws Exception {
        // The arguments are set on the proxy, not on the controller, and are later saved from
        // getArguments, so a rebuild restores them the same way.
        proxy.content = Application.get(contentClass);
        proxy.content.setProxyFragment(proxy);
        proxy.setSavedInstanceStateDefault(savedInstanceState);
        proxy.setArguments(contentArguments);
        return proxy;
    }

    /**
     * Plain snapshot of the controller's saved state, class name and arguments, stored under the
     * keys "state", "class" and "arguments".
     */
    private static class InternalState {

        private static final String BUNDLE_KEY = "ProxyState";

        private final Bundle contentState;
        private final String contentClass;
        private final Bundle contentArguments;

        private InternalState() {
            contentState = null;
            contentClass = null;
            contentArguments = null;
        }

        /**
         * With no controller both state and class stay null, so a restore from this snapshot
         * rebuilds nothing.
         */
        private InternalState(FragmentControllerProxy proxy) {
            FragmentController content = proxy.content;
            if (content != null) {
                contentState = new Bundle();
                content.onSaveInstanceState(contentState);
                contentClass = content.getClass().getName();
            } else {
                contentState = null;
                contentClass = null;
            }
            contentArguments = proxy.getArguments();
        }

        private InternalState(Bundle state) {
            contentState = state.getBundle("state");
            contentClass = state.getString("class");
            contentArguments = state.getBundle("arguments");
        }

        private Bundle toBundle() {
            final Bundle result = new Bundle();
            result.putBundle("state", contentState);
            result.putString("class", contentClass);
            result.putBundle("arguments", contentArguments);
            return result;
        }
    }

    public Observable<Void> onStopping() {
        if (content != null)
            return content.onStopping();
        // With no controller, emits a single null item so subscribers still receive a value and
        // completion.
        return Observable.just(null);
    }

    public Observable<Void> onStarted() {
        if (content != null)
            return content.onStarted();
        return Observable.just(null);
    }
}
