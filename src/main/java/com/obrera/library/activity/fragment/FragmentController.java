/*
 * Base class for screen controllers that run inside a proxy fragment set through setProxyFragment.
 * The getters forward to that proxy and return null while none is attached. Subclasses override
 * the empty hooks they need and supply their view and, optionally, a menu builder. onStarted lets
 * callers wait until onActivityCreated runs.
 */
package com.obrera.library.activity.fragment;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.menu.MenuBuilder;
import com.obrera.library.services.menu.MenuItemListeners;

import rx.Observable;
import rx.Subscriber;

public abstract class FragmentController implements LifecycleOwner {

    /**
     * Owned per controller; it is destroyed in onDestroyView.
     */
    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

    private FragmentControllerProxy proxy = null;
    private MenuItemListeners menuItemListeners = null;

    /**
     * The single subscriber waiting on onStarted; a newer subscription replaces it.
     */
    private Subscriber<? super Void> subscriber = null;

    public FragmentController() {
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // Unlike the other getters, this has no null check, so a proxy must be set before the
        // lifecycle is read.
        return proxy.getLifecycle();
    }

    void setProxyFragment(FragmentControllerProxy proxy) {
        this.proxy = proxy;
    }

    public FragmentActivity getActivity() {
        return proxy == null ? null
                : proxy.getActivity();
    }

    public View getView() {
        return proxy == null ? null
                : proxy.getView();
    }

    public Bundle getArguments() {
        return proxy == null ? null
                : proxy.getArguments();
    }

    protected void setHasOptionsMenu(boolean value) {
        if (proxy != null) {
            proxy.setHasOptionsMenu(value);
        }
    }

    public String getString(@StringRes int stringId, Object... objects) {
        return proxy == null ? null
                : proxy.getString(stringId, objects);
    }

    protected Resources getResources() {
        return proxy == null ? null
                : proxy.getResources();
    }

    public void hide() {

    }

    public boolean onBackPressed() {
        return false;
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
    }

    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Releases the onStarted waiter: one null value, then completion, then the reference is
        // dropped so it fires only once.
        if (subscriber != null) {
            subscriber.onNext(null);
            subscriber.onCompleted();
            subscriber = null;
        }
    }

    protected void onDestroyView() {
        bitmapTargetManager.destroy();
    }

    protected void onConfigurationChanged(Configuration newConfig) {

    }

    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState);

    protected void onResume() {

    }

    protected void onPause() {

    }

    protected void onDestroy() {

    }

    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuBuilder menuBuilder = createMenuBuilder(menu, inflater);
        // With no builder, the listeners stay null and onOptionsItemSelected returns false.
        menuItemListeners = menuBuilder == null ? null : menuBuilder.build();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return menuItemListeners != null && menuItemListeners.onOptionsItemSelected(getActivity(), item);
    }

    protected void onSaveInstanceState(Bundle outState) {

    }

    //region Extras

    public Observable<Void> onStopping() {
        // By default this emits a single null right away.
        return Observable.just(null);
    }

    public Observable<Void> onStarted() {
        // Emits nothing until the next onActivityCreated; subscribing after that call waits for a
        // later one.
        return Observable.create(subscriber1 -> FragmentController.this.subscriber = subscriber1);
    }

    protected BitmapTargetManager getBitmapTargetManager() {
        return bitmapTargetManager;
    }

    protected MenuBuilder createMenuBuilder(Menu menu, MenuInflater inflater) {
        return null;
    }

    //endregion
}
