/*
 * Applies a set of view options through the helper during update; the action has no item uid, and
 * execute changes nothing in the model.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

public class ViewOptionChangeAction extends EditAction {
    private final ViewOptions viewOptions;

    public ViewOptionChangeAction(ViewOptions viewOptions) {
        super(null);
        this.viewOptions = viewOptions;
    }

    @Override
    public void update(EditActionProvider provider) {
        provider.helper.setViewOptions(viewOptions);
    }

    @Override
    public void execute(EditActionProvider provider) {
    }
}
