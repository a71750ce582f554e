/*
 * Serves colors in two fixed groups: the colors last used by the logged-in user and the colors
 * used in a given project. Each group is backed by an EditorCollection chosen in
 * getEditorCollection. getGroupsWithColors reads every group through RxUtils.background and emits
 * the pairs once, and addUsed appends a color to the recently used collection.
 */
package com.obrera.library.model.manager;

import android.util.Pair;

import com.obrera.library.model.Color;
import com.obrera.library.model.ColorGroup;
import com.obrera.library.model.editorcollection.EditorCollection;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.services.rx.RxUtils;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;

@Singleton
public class ColorManager {

    public static final ColorGroup GROUP_USED_LAST = new ColorGroup(com.obrera.library.R.string.used_last);
    public static final ColorGroup GROUP_USED_IN_PROJECT = new ColorGroup(com.obrera.library.R.string.used_in_project);

    private final UserManager userManager;

    @Inject
    public ColorManager(UserManager userManager) {
        this.userManager = userManager;
    }

    private EditorCollection<Color> getEditorCollection(ColorGroup group, ItemProject project) {
        // Groups are matched by reference, so only the two constants are accepted and any other
        // ColorGroup, even one with the same text, throws.
        if (group == GROUP_USED_IN_PROJECT) {
            return EditorCollection.Companion.usedInProjectColors(project);
        } else if (group == GROUP_USED_LAST) {
            return EditorCollection.Companion.usedLastColors(userManager.getLoggedInId());
        }
        throw new RuntimeException("Unknown color group");
    }

    public Observable<List<Pair<ColorGroup, List<Color>>>> getGroupsWithColors(final ItemProject project) {
        // The observable emits exactly one list and then completes.
        return RxUtils.background(e -> {
            e.onNext(getGroupsWithColorsInternal(project));
            e.onCompleted();
        });
    }

    private List<Pair<ColorGroup, List<Color>>> getGroupsWithColorsInternal(final ItemProject project) {
        ColorGroup[] groups = getGroups();
        List<Pair<ColorGroup, List<Color>>> list = new LinkedList<>();
        for (ColorGroup group : groups) {
            // The pairs keep the order of getGroups, so recently used colors come before project
            // colors.
            list.add(new Pair<>(group, getEditorCollection(group, project).get()));
        }
        return list;
    }

    public ColorGroup[] getGroups() {
        // A new array is returned on each call, so callers may change it without touching this
        // manager.
        return new ColorGroup[] {
                GROUP_USED_LAST,
                GROUP_USED_IN_PROJECT,
        };
    }

    public void addUsed(Color color) {
        // Passing a null project is fine here because the recently used branch never reads it.
        getEditorCollection(GROUP_USED_LAST, null).add(color);
    }
}
