/*
 * Shows one gallery record as a tile. It has a post-processed background image, a full-size
 * preview laid over it, comma-separated clickable tag links, and like and view counts. setModel
 * waits until the view has a size, recycles earlier loads and then chains the two image loads.
 * onLayout keeps the info strip just under the vertically centred preview. The public static icon
 * helpers let other views reuse the same icon styling and counts.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.gallery.GallerySnapshots;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.services.bitmaploader.background.postprocess.PostProcessBackgroundImage;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.textspan.SpanUtils;
import com.squareup.otto.Bus;

public class GalleryRecordView extends FrameLayout implements Recyclable {

	private final ImageManager imageManager;
	private final BitmapTargetManager bitmapTargetManager;
	private final BackgroundImageView viewImageBackground;
	private final PreviewImageView viewImage;
	private final TextView viewTags;
	private final View viewInfo;
	/**
	 * Holds the likes, comments and views text views in that order, and setIconViewNumbers depends
	 * on those indexes.
	 */
	private final android.widget.TextView[] iconViews;

	public GalleryRecordView(Context context, BitmapTargetManager bitmapTargetManager, ImageManager imageManager){
		super(context);
		this.bitmapTargetManager = bitmapTargetManager;
		this.imageManager = imageManager;
		inflate(context, R.layout.view_gallery_record, this);

        viewImage = findViewById(R.id.image);
		viewImageBackground = findViewById(R.id.image_background);
		viewTags = findViewById(R.id.tags);
		viewInfo = findViewById(R.id.info);
		iconViews = setupIconViews(this, Color.WHITE, true);

        viewTags.setTextColor(Color.WHITE);
        viewImageBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
		viewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

	public void setScaleType(ImageView.ScaleType scaleType){
		viewImage.setScaleType(scaleType);
		viewImage.updatedScaleType();
	}

	public void setModel(GalleryRecord model, GalleryRecordManager.ListFilter filter, Bus bus){
		// The background post-processing needs the measured size. An unmeasured view therefore
		// retries on a later main-thread turn, but only while it still has a window token, meaning
		// it is attached.
		if(getMeasuredHeight() <= 0 || getMeasuredWidth() <= 0){
			post(() -> {
				if(getWindowToken() != null){
					setModel(model, filter, bus);
				}
			});
			return;
		}

		// Releases images from any earlier model before this reused view loads new ones.
		recycle();
		viewImage.setImageBitmap(null);
		// The background is requested at 200 by 200. The full-size preview load is issued from
		// inside the background target's callback rather than straight away.
		viewImageBackground.setLoadInfo(imageManager.load(0, model.getImageUri(model.getImageSize(200)), 200, 200, viewImageBackground.createLoadTarget(bitmapTargetManager, loadInfo -> {
			viewImage.setLoadInfo(imageManager.load(0, model.getImageUri(model.getImageSize(null)), 0, 0, viewImage.createLoadTarget(bitmapTargetManager, null), -3L, null));
		}), -3L, new PostProcessBackgroundImage(getMeasuredWidth(), getMeasuredHeight())));

		// Each tag becomes an anchor whose href is the tag id, so tag id 7 titled Cats gives <a
		// href="7">Cats</a>. The anchors are joined with ", ".
		String[] tags = new String[model.tags.length];
		for(int i = 0; i < tags.length; i++){
			tags[i] = "<a href=\"" + model.tags[i].id + "\">" + model.tags[i].title + "</a>";
		}

		// A link click opens the snapshots content with a new filter that keeps the current type
		// and sort and passes null as the third field. The fourth field is the clicked id parsed
		// by Long.valueOf, which throws NumberFormatException on a non-numeric href.
		viewTags.setSingleLineFixEnabled(true).setText(SpanUtils.setClickListenersOnLinks(TextUtils.join(", ", tags), id -> {
			Bundle bundle = new Bundle();
			bundle.putBundle("filter", new GalleryRecordManager.ListFilter(filter.type, filter.sortBy, null, Long.valueOf(id)).toBundle());
			new ContentRequestBuilder(GallerySnapshots.class, bundle).request();
		}, Color.WHITE, false));
		viewTags.setLinksClickable(true);
		// Without LinkMovementMethod the link spans would not receive taps.
		viewTags.setMovementMethod(LinkMovementMethod.getInstance());
		setIconViewNumbers(iconViews, model);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		// Moves the info strip up to sit right under the centred preview. With height 800, preview
		// 400 and info 100: 800 - (400 + 200 + 100) = 100. A negative result clamps to 0.
		int bottomMargin = Math.max(0, getMeasuredHeight() - (getMeasuredHeight() / 2 + viewImage.getMeasuredHeight() / 2 + viewInfo.getMeasuredHeight()));
		// Each margin change requests another layout. The inequality check lets this settle, and
		// posting keeps the change out of the current layout pass.
		if(((LayoutParams)viewInfo.getLayoutParams()).bottomMargin != bottomMargin) {
			post(() -> {
				LayoutParams params = ((LayoutParams)viewInfo.getLayoutParams());
				params.bottomMargin = bottomMargin;
				viewInfo.setLayoutParams(params);
			});
		}
	}

	@Override
	public void recycle() {
		viewImage.recycle();
		viewImageBackground.recycle();
	}

	public static android.widget.TextView[] setupIconViews(View view, int color, boolean isShadow) {
		return new android.widget.TextView[]{
				setupIconView(view, R.id.likes, R.drawable.icon_heart, color, isShadow),
				setupIconView(view, R.id.comments, R.drawable.icon_comment, color, isShadow),
				setupIconView(view, R.id.views, R.drawable.icon_views, color, isShadow)};
	}

	/**
	 * The comment count is always hidden; likes and views show only when above zero, and the text
	 * is set even when hidden.
	 */
	public static void setIconViewNumbers(android.widget.TextView[] iconViews, GalleryRecord model) {
        setIconViewNumber(iconViews[0], model.totalLikes);
        iconViews[1].setVisibility(GONE);
        setIconViewNumber(iconViews[2], model.totalViews);
    }

	private static android.widget.TextView setupIconView(View view, int viewId, int iconId, int color, boolean isShadow) {
		Drawable icon = com.obrera.library.widget.drawable.Drawable.vector(view.getContext(), iconId, color);
		// With isShadow, the tinted vector is wrapped in a shadow drawable coloured with the
		// drawer text colour.
		icon = isShadow ? com.obrera.library.widget.drawable.Drawable.shadow(icon, ContextCompat.getColor(view.getContext(), R.color.drawer_text)) : icon;
		android.widget.TextView textView = view.findViewById(viewId);
		textView.setTextColor(color);
		textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		return textView;
	}

	private static void setIconViewNumber(android.widget.TextView iconView, long number) {
		iconView.setVisibility(number > 0 ? VISIBLE : GONE);
		iconView.setText(String.valueOf(number));
	}

}
