/*
 * Bridges the system image chooser's result back into an Observable. request launches the chooser
 * when subscribed and keeps that subscriber in a field; onActivityResult, fed by the main screen,
 * takes it out and either completes it empty or decodes the picked image through
 * RxUtils.background. One pick is pending at a time: a new subscription replaces the stored
 * subscriber.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obrera.library.R;
import com.obrera.library.services.rx.RxUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Subscriber;

/**
 * Lets the user pick an image with the system chooser. The main screen sets its activity here and
 * forwards its activity results; request emits the picked image, or completes empty when the user
 * cancels.
 */
@Singleton
public class HelperImageChooser {

    private static final int REQUEST_CODE = 101;

    /**
     * Held weakly so this singleton does not keep an activity alive; empty until setActivity, and
     * request then fails with an error.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private Subscriber<? super Bitmap> subscriber = null;

    @Inject
    public HelperImageChooser() {
    }

    void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Observable<Bitmap> request() {
        return Observable.create(subscriber -> {
            final Activity activity = this.activity.get();
            if (activity == null) {
                subscriber.onError(new IllegalStateException("No activity to choose an image"));
                return;
            }
            this.subscriber = subscriber;
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.choose_image)), REQUEST_CODE);
        });
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Subscriber<? super Bitmap> subscriber = this.subscriber;
        final Activity activity = this.activity.get();
        // Results with another request code, or arriving with no pending pick, are left to the
        // other handlers.
        if (requestCode != REQUEST_CODE || subscriber == null) {
            return;
        }
        // Cleared before use, so a repeated result does not reach the same subscriber twice.
        this.subscriber = null;

        // A cancelled pick or a result without data completes empty, and so does a missing
        // activity.
        final Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri == null || activity == null) {
            subscriber.onCompleted();
            return;
        }

        final Context context = activity.getApplicationContext();
        // A stream that BitmapFactory cannot decode, or that fails to open, becomes an error for
        // the subscriber.
        RxUtils.<Bitmap>background(s -> {
            try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                final Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap == null) {
                    throw new Exception("Not an image: " + uri);
                }
                s.onNext(bitmap);
                s.onCompleted();
            } catch (Exception e) {
                s.onError(e);
            }
        }).subscribe(subscriber);
    }
}
