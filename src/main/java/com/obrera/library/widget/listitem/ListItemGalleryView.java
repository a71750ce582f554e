/*
 * Shows one gallery record as a list row whose image height follows the record's aspect ratio,
 * with the record's icon numbers and title under it. setModel does all the binding: it picks an
 * image size, resizes the image view only when the height changes, fills the icon numbers and
 * title, then starts loading at the row width. loadImageStart reads model, sizeImage and
 * imageViewHeight, which only setModel fills, so it relies on setModel having run first.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.GalleryRecordView;

/**
 * widget list item for gallery records
 * displays image, title and the record's icon numbers
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedParameters", "unused"})
public class ListItemGalleryView extends ListItemView {

	private final ImageManager imageManager;

	// Reused across setModel calls; the same size chosen there is passed again to getImageUri when
	// the load starts.
	private final PointF sizeImage = new PointF();

	private final TextView[] iconViews;
	private final ImageView viewImage;
	private final TextView viewTitle;

	// Last height applied to the image view, null until the first setModel, so unchanged heights
	// skip a layout update.
	private Integer imageViewHeight = null;
	private GalleryRecord model = null;

	public ListItemGalleryView(final Context context, BitmapTargetManager bitmapTargetManager, final ImageManager imageManager) {
		super(context, R.layout.view_list_item_gallery, bitmapTargetManager);
		this.imageManager = imageManager;
		iconViews = GalleryRecordView.setupIconViews(this, -1, false);
		viewImage = findViewById(R.id.image);
		viewTitle = findViewById(R.id.title);
	}

	public void setModel(final GalleryRecord model) {

		int width = getResources().getDimensionPixelSize(R.dimen.project_view_width);

		// Asks for a size no smaller than 300 px, e.g. a 250 px dimension still requests 300.
		sizeImage.set(model.getImageSize(Math.max(300, width)));

		// Keeps the image's aspect ratio at the row width: width 600 with a 1200x800 image gives
		// 600*800/1200 = 400.
		final int height = (int) (width * sizeImage.y / sizeImage.x);
		// The null test must come first, because comparing a null Integer with an int unboxes it
		// and throws NullPointerException.
		if (imageViewHeight == null || imageViewHeight != height) {
			final ViewGroup.LayoutParams layoutParams = viewImage.getLayoutParams();
			layoutParams.height = imageViewHeight = height;
			viewImage.setLayoutParams(layoutParams);
		}

		GalleryRecordView.setIconViewNumbers(iconViews, this.model = model);
		viewTitle.setVisibility(model.title == null || model.title.isEmpty() ? View.GONE : View.VISIBLE);
		viewTitle.setText(model.title);

		loadImage(width);
	}

	@Override
	protected BitmapLoader.LoadInfo loadImageStart(BitmapTarget target, int desiredWidth) {
		// Requests the image at the row width and the height stored by setModel.
		return imageManager.load(0, model.getImageUri(sizeImage), desiredWidth, imageViewHeight, target, -3L, null);
	}
}
