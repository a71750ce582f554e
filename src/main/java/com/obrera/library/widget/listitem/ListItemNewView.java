/*
 * A fixed list row for starting a new project rather than showing stored data. Its colour comes
 * once from UiState's toolbar background. It has no image to load and no fallback. A tap records a
 * statistics event before posting the request on the bus.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEventProjects;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.drawable.Drawable;
import com.squareup.otto.Bus;

/**
 * widget list item for new project option
 * displays icon and title in the toolbar color
 * on click posts ProjectRequestCreateEvent
 */
public class ListItemNewView extends ListItemView {

	public ListItemNewView(Context context, BitmapTargetManager bitmapTargetManager, final Bus bus, UiState uiState) {
		super(context, R.layout.view_list_item_new, bitmapTargetManager);

		// Read once at construction; later changes in UiState do not recolour an existing row.
		int color = uiState.colorToolbarBackground;

		((ImageView) findViewById(R.id.image)).setImageDrawable(Drawable.vector(context, R.drawable.icon_new_project_big, color));

		final TextView viewTitle = findViewById(R.id.title);
		viewTitle.setText(R.string.new_project);
		viewTitle.setTextColor(color);

		setOnClickListener(view -> {
			// The statistics event is recorded before the request is posted.
			StatisticsEventProjects.INSTANCE.projectCreate(StatisticsEventProjects.ProjectCreateSource.projects_new_project);
			bus.post(new ProjectManager.ProjectRequestCreateEvent());
		});
	}

	@Override
	protected boolean hasImageFallback() {
		// No fallback image is wanted, since the row's content is fixed.
		return false;
	}

	@Override
	protected BitmapLoader.LoadInfo loadImageStart(BitmapTarget target, int width) {
		// Returns null because this row loads no bitmap.
		return null;
	}
}
