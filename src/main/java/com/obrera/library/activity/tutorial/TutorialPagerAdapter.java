/*
 * Builds one page view per TutorialPage for a ViewPager, filling its title, text, optional vector
 * image and background colour. Each inflated view is tagged with its boxed position, and that same
 * tag object is returned as the page key. isViewFromObject matches views to keys by reference, and
 * destroyItem uses it to find the page's view, recycle it if it is Recyclable, and remove it.
 * Pages are reported as never changing position.
 */
package com.obrera.library.activity.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.obrera.library.R;
import com.obrera.library.model.TutorialPage;
import com.obrera.library.widget.Recyclable;
import com.obrera.library.widget.drawable.Drawable;

class TutorialPagerAdapter extends PagerAdapter {

    private final TutorialPage[] list;

    TutorialPagerAdapter(TutorialPage[] list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return String.valueOf(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        TutorialPage page = list[position];

        Context context = container.getContext();
        View pageView = LayoutInflater.from(context).inflate(R.layout.view_tutorial_page, container, false);

        TextView title = pageView.findViewById(R.id.title);
        title.setText(page.title);

        TextView content = pageView.findViewById(R.id.content);
        content.setText(page.content);

        ImageView imageView = pageView.findViewById(R.id.image);
        // A resource id of zero or less means the page has no picture, so the image view is left
        // empty.
        imageView.setImageDrawable(page.image > 0 ? Drawable.vector(context, page.image, null) : null);

        pageView.setBackgroundColor(page.color);

        pageView.setTag(position);

        container.addView(pageView);

        // The key must be the very object stored as the tag, because isViewFromObject compares by
        // reference.
        return pageView.getTag();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The container can hold several pages, so its children are scanned for the one whose tag
        // is this page's key.
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (isViewFromObject(view, object)) {
                if (view instanceof Recyclable) {
                    ((Recyclable) view).recycle();
                }
                container.removeView(view);
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.getTag() == o;
    }

    @Override
    public int getItemPosition(Object object) {
        // Existing pages are kept in place when the data set changes, rather than being destroyed
        // and created again.
        return POSITION_UNCHANGED;
    }
}
