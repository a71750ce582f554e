/*
 * Maps server JSON onto locally stored synchronized models of one class, scoped by user.
 * findChanged collects the rows still to upload, and toJSONObject describes a row to the server.
 * saveByUid merges each object the server returns into the local table, deciding per object
 * whether to assign a uid, update, delete or skip.
 */
package com.obrera.library.api.synchronization;

import com.activeandroid.query.Select;
import com.obrera.library.model.SynchronizedModel;
import com.obrera.library.model.SynchronizedModelWithUpdateDate;
import com.obrera.library.model.User;
import com.obrera.library.services.utility.Formatter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagerHelper<T extends SynchronizedModel> {

    private Class<T> modelClass;

    private final Formatter formatter;

    public ManagerHelper(Formatter formatter, Class<T> modelClass) {
        this.formatter = formatter;
        this.modelClass = modelClass;
    }

    protected T findById(User user, long id) {
        return new Select()
                .from(modelClass)
                .where("user_id = ? AND id = ?", user.id, id)
                .executeSingle();
    }

    protected T findByUid(User user, String uid) {
        if (uid == null) {
            return null;
        } else {
            return new Select()
                    .from(modelClass)
                    .where("user_id = ? AND uid = ?", user.id, uid)
                    .executeSingle();
        }
    }

    /**
     * Selects rows never uploaded (no uid), rows edited since the last sync, and rows flagged for
     * deletion.
     */
    public List<T> findChanged(User user) {
        return new Select()
                .from(modelClass)
                .where("user_id = ? AND (uid IS NULL OR modified_locally = 1 OR deleted = 1)", user.id)
                .execute();
    }

    public void saveByUid(User user, JSONObject object, Manager<T> manager) {
        // Any reflection or JSON failure inside this block ends the merge for this object without
        // a save, and the exception is not passed on.
        try {
            final T model;

            // A tmpId echoes the local row id sent by toJSONObject, so the row is found by that id
            // and receives its server uid.
            if (object.has("tmpId")) {
                model = findById(user, object.getLong("tmpId"));
                model.setUidFromJSONObject(object);

            } else {
                T found = null;
                T newModel = modelClass.newInstance();

                // A synchronized object carries only identity data. The uid is read to locate the
                // local row and only its update date is refreshed; with no local match, model is
                // null and nothing is saved.
                if (object.has("synchronized")) {
                    newModel.setUidFromJSONObject(object);
                    found = findByUid(user, newModel.uid);

                    if (found instanceof SynchronizedModelWithUpdateDate && object.has("udate")) {
                        ((SynchronizedModelWithUpdateDate) found).setDateUpdated(formatter.date(object.getString("udate")));
                    }
                    model = found;

                } else {
                    manager.fromJSONObject(user, newModel, object);
                    found = findByUid(user, newModel.uid);

                    if (found == null) {
                        model = newModel;
                    }else if (newModel.deleted) {
                        found.delete();
                        model = newModel;
                    }else {
                        // an unchanged update date means the local copy is already current
                        if(!(newModel instanceof SynchronizedModelWithUpdateDate) || !(found instanceof SynchronizedModelWithUpdateDate)
                                || ((SynchronizedModelWithUpdateDate) newModel).getDateUpdated() == null
                                || ((SynchronizedModelWithUpdateDate) found).getDateUpdated() == null
                                || ( ((SynchronizedModelWithUpdateDate) newModel).getDateUpdated().getTime() != ((SynchronizedModelWithUpdateDate) found).getDateUpdated().getTime())) {
                            // The server copy overwrites the local fields, but the local deleted
                            // flag is restored so a pending local deletion is not undone.
                            boolean deleted = found.deleted;
                            manager.fromJSONObject(user, found, object);
                            found.deleted = deleted;
                            model = found;
                        }else {
                            model = null;
                        }
                    }
                }
            }

            // Deleted or skipped models are not written. Saved ones are marked as not modified
            // locally, so findChanged no longer returns them.
            if (model != null && !model.deleted) {
                model.userId = user.id;
                model.modifiedLocally = false;
                model.save();
            }

        } catch (InstantiationException e) {

        } catch (IllegalAccessException e) {

        } catch (JSONException e) {

        }
    }

    public void fromJSONObject(T model, JSONObject object) throws JSONException {
        model.setUidFromJSONObject(object);
        // deleted is true only when the key exists and its integer value is 1. A value that is not
        // a number raises JSONException.
        model.deleted = object.has("deleted") && object.getInt("deleted") == 1;
    }

    public JSONObject toJSONObject(T model) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(model.getJSONUidField(), model.uid);
        // In org.json a null value removes the key, so a row never uploaded is identified only by
        // its temporary local id, which saveByUid later matches as tmpId.
        if (model.uid == null) {
            json.put(model.getJSONTmpIdField(), model.getId());
        }
        return json;
    }
}
