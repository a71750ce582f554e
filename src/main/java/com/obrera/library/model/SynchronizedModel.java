/*
 * Base for rows kept in sync with a server. It holds a uid read from JSON under a key that
 * subclasses may override, plus owner, local-change and deletion flags.
 */
package com.obrera.library.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class SynchronizedModel extends Model {

    @Column(name = "uid") public String uid = null;
    @Column(name = "user_id") public long userId;
    @Column(name = "modified_locally") public boolean modifiedLocally = false;
    @Column(name = "deleted") public boolean deleted = false;

    public SynchronizedModel(){
    }

    /**
     * userId is not copied and stays 0.
     */
    public SynchronizedModel(SynchronizedModel source){
        this.uid = source.uid;
        this.modifiedLocally = source.modifiedLocally;
        this.deleted = source.deleted;
    }

    /**
     * Throws JSONException when the key chosen by getJSONUidField is missing.
     */
    public void setUidFromJSONObject(JSONObject json) throws JSONException {
        uid = json.getString(getJSONUidField());
    }

    public String getJSONUidField() {
        return "id";
    }

    public String getJSONTmpIdField() {
        return "tmpId";
    }

}
