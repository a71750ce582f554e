/*
 * Activity side of the tutorial: it wires the pager and the two buttons to the presenter, which
 * decides what to show and calls back through showPages, showPage and close.
 */
package com.obrera.library.activity.tutorial;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.model.TutorialPage;
import com.obrera.library.model.manager.TutorialManager;

import javax.inject.Inject;

/**
 * Shows the pages of one tutorial, named by the extra TutorialManager.EXTRA_NAME, with skip and next buttons.
 */
public class Tutorial extends AppCompatActivity implements TutorialPresenter.View {

    @Inject
    protected TutorialPresenter presenter;

    private ViewPager pager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Injection comes before the click listeners and attach, since both use presenter.
        Application.inject(this);

        pager = findViewById(R.id.pager);
        findViewById(R.id.button_skip).setOnClickListener(v -> presenter.skip());
        // The presenter gets the page actually shown, not a stored index, so swiping and tapping
        // next stay in step.
        findViewById(R.id.button_next).setOnClickListener(v -> presenter.next(pager.getCurrentItem()));

        presenter.attach(this, getIntent().getStringExtra(TutorialManager.EXTRA_NAME));
    }

    @Override
    protected void onDestroy() {
        // Detaching before the activity goes stops the presenter from holding this view.
        presenter.detach();
        super.onDestroy();
    }

    @Override
    public void showPages(TutorialPage[] pages) {
        pager.setAdapter(new TutorialPagerAdapter(pages));
    }

    @Override
    public void showPage(int page) {
        pager.setCurrentItem(page, true);
    }

    @Override
    public void close() {
        finish();
    }
}
