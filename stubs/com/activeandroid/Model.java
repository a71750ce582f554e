// Stand-in for ActiveAndroid (not served): only the members this app calls; the SQLite work is
// not written yet.
package com.activeandroid;

public abstract class Model {

    public Model() {
    }

    public final Long getId() {
        throw new UnsupportedOperationException("not written yet");
    }

    public final Long save() {
        throw new UnsupportedOperationException("not written yet");
    }

    public final void delete() {
        throw new UnsupportedOperationException("not written yet");
    }
}
