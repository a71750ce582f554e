package com.obrera.library.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Pages made of ready views, one per tab. A page whose view implements ViewOnPageSelected is told
 * each time it becomes the selected page.
 */
public class ViewsPagerAdapter extends PagerAdapter {

	private final TabConfig[] tabs;
	private Object selected = null;

	/**
	 * The array is kept as passed, not copied. Each tab's view is the page itself, so a view
	 * belongs to one tab only.
	 */
	public ViewsPagerAdapter(TabConfig... tabs) {
		this.tabs = tabs;
	}

	public View getView(int position) {
		return tabs[position].view;
	}

	@Override
	public int getCount() {
		return tabs.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabs[position].title;
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		final View view = tabs[position].view;
		// The same view comes back each time its page is rebuilt. It must have no other parent, or
		// addView throws.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		// This holds because instantiateItem returns the view itself as the page key.
		return view == object;
	}

	@Override
	public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		super.setPrimaryItem(container, position, object);
		// The pager calls this on every layout pass; only a change of page is reported.
		if (selected != object) {
			selected = object;
			if (object instanceof ViewOnPageSelected) {
				((ViewOnPageSelected) object).onPageSelected();
			}
		}
	}

	public static class TabConfig {
		public final CharSequence title;
		public final View view;

		public TabConfig(CharSequence title, View view) {
			this.title = title;
			this.view = view;
		}
	}

	public interface ViewOnPageSelected {
		void onPageSelected();
	}
}
