package com.obrera.library.widget.editor.editor3d.compatibility;

import com.badlogic.gdx.backends.android.AndroidGL20;

/**
 * The GL the editor's graphics create; it is the backend's GL20.
 */
public class AndroidGL20Compatible extends AndroidGL20 {
}
