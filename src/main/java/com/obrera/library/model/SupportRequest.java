package com.obrera.library.model;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * Message to support, stored until it is posted; type is the id of a SupportRequest.Type.
 */
public class SupportRequest extends Model {
    @Column(name = "description") public String description;
    @Column(name = "notes") public String notes;
    @Column(name = "type") public String type;
    @Column(name = "email") public String email;

    /**
     * ActiveAndroid builds rows through this empty constructor.
     */
    public SupportRequest() {
    }

    /**
     * Topic of a request: the id sent to the server and a string resource for its title.
     */
    public static class Type {
        public final String id;
        /**
         * A string resource id, resolved only in getTitle, so the text follows the locale of the
         * context passed in.
         */
        private final int title;

        public Type(String id, int title) {
            this.id = id;
            this.title = title;
        }

        public String getTitle(Context context) {
            return context.getString(title);
        }
    }
}
