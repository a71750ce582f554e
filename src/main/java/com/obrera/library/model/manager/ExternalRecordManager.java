/*
 * Saves ActiveAndroid records locally and uploads them in batches, deleting each record once its
 * post succeeds. Subclasses supply the model class and the post of one record as JSON. saveAndPost
 * saves on the thread pool and then chains post(). post() uses lock and inProgress so that only
 * one upload pass runs at a time; an overlapping call completes at once without uploading.
 */
package com.obrera.library.model.manager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.obrera.library.services.rx.RxSchedulers;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public abstract class ExternalRecordManager<T extends Model> {

    /**
     * Guards inProgress, which is true while an upload pass is running.
     */
    private final Object lock = new Object();
    private boolean inProgress = false;

    public Observable<Void> saveAndPost(T model) {
        return Observable.<Void>create(e -> {
            save(model);
            e.onNext(null);
            e.onCompleted();
        }).subscribeOn(RxSchedulers.threadPool()).flatMap(aVoid -> post());
    }

    protected void save(T model) {
        model.save();
    }

    protected abstract Class<T> getModelClass();

    protected abstract boolean post(T model, JSONObject jsonObject) throws JSONException;

    public Observable<Void> post() {
        return Observable.<Void>create(e -> {
            boolean start;
            synchronized (lock) {
                // start becomes true only for the call that switched the flag on, so only that
                // call runs the pass and later clears the flag.
                if (start = !inProgress) {
                    inProgress = true;
                }
            }
            if (start) postInternal();
            synchronized (lock) {
                if (start) {
                    inProgress = false;
                }
            }
            e.onNext(null);
            e.onCompleted();
        }).subscribeOn(RxSchedulers.threadPool());
    }

    private void postInternal() {

        int failed = 0;
        // A pass runs at most five queries of up to five records each, so it handles at most 25
        // records. Records that posted are deleted, so the offset only skips the failed ones that
        // are left; if 2 of the first 5 fail, the next query starts at offset 2.
        for (int i = 0; i < 5; i++) {
            List<T> models;
            try {
                models = new Select().from(getModelClass()).offset(failed).limit(5).execute();
            } catch (Throwable e) {
                break;
            }
            if (models == null || models.isEmpty()) {
                break;
            }
            for (T model : models) {
                // A record is deleted only after a successful post; a failed one stays, is
                // skipped by later queries in this call and is retried on the next call.
                if (post(model)) {
                    model.delete();
                } else {
                    failed++;
                }

                try {
                    // Each record is followed by a ten-second wait, so a full pass of 25 records
                    // takes over four minutes.
                    Thread.sleep(10000);
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    private boolean post(T model) {
        try {
            // Each post gets a fresh JSONObject, and any exception counts as a failure, so the
            // record stays for a later pass.
            return post(model, new JSONObject());
        } catch (Throwable e) {
            return false;
        }
    }

}
