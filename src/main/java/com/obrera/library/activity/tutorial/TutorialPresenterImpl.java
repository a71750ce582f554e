/*
 * Presenter holding the view and the pages of one tutorial, loaded once at attach. next and skip
 * call the view, so they belong between attach and detach.
 */
package com.obrera.library.activity.tutorial;

import com.obrera.library.model.TutorialPage;
import com.obrera.library.model.manager.TutorialManager;

import javax.inject.Inject;

public class TutorialPresenterImpl implements TutorialPresenter {

    private final TutorialManager tutorialManager;

    private View view = null;
    private TutorialPage[] pages = new TutorialPage[0];

    @Inject
    public TutorialPresenterImpl(TutorialManager tutorialManager) {
        this.tutorialManager = tutorialManager;
    }

    @Override
    public void attach(View view, String name) {
        this.view = view;
        pages = tutorialManager.get(name);
        view.showPages(pages);
    }

    @Override
    public void detach() {
        view = null;
    }

    @Override
    public void next(int page) {
        // With 3 pages, next(1) shows page 2 and next(2) closes, since 3 is not below 3.
        if (page + 1 < pages.length) {
            view.showPage(page + 1);
        } else {
            view.close();
        }
    }

    @Override
    public void skip() {
        view.close();
    }
}
