package com.obrera.library.widget.editor.helper;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ProjectLoadInfoCacheTest {

    /**
     * A project opened from a uri stays the active one once loaded, and also when it is stored
     * again under an id.
     */
    @Test
    public void aProjectLoadedFromAUriStaysActive() {
        final ProjectLoadInfoCache cache = new ProjectLoadInfoCache();
        final ProjectLoadId fromUri = new ProjectLoadId("content://plans/1");
        cache.setActive(fromUri);
        // The info is stored under the uri that is already active.
        final ProjectLoadInfo info = cache.set(fromUri, new ProjectLoadInfo(null, null));
        assertSame(info, cache.getActive());

        // The id now carries the number 7 and the same uri, and the stored info is still the
        // active one.
        final ProjectLoadInfo saved = cache.set(new ProjectLoadId(7L, null, "content://plans/1"), new ProjectLoadInfo(null, null));
        assertSame(saved, cache.getActive());
    }
}
