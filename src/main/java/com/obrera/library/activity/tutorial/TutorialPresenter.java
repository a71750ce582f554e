package com.obrera.library.activity.tutorial;

import com.obrera.library.model.TutorialPage;

/**
 * Steps through the pages of one tutorial.
 */
public interface TutorialPresenter {

    /**
     * Loads the named tutorial's pages and shows them at once.
     */
    void attach(View view, String name);

    void detach();

    /**
     * Moves on from the page shown; after the last page the tutorial closes.
     */
    void next(int page);

    /**
     * Closes whatever page is shown.
     */
    void skip();

    interface View {

        void showPages(TutorialPage[] pages);

        void showPage(int page);

        void close();
    }
}
