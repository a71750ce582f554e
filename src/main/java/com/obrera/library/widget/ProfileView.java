/*
 * Profile header that inflates its layout and pushes its content below the status bar. It fills in
 * an avatar, a background image, and id, name and email texts. Background bitmaps from a resource
 * or a loader target pass through Image.blur off the current call and are shown on the main
 * thread. Only the newest request stays subscribed, and the source bitmap is released after its
 * result is shown.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperUIToolbar;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.image.Image;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ProfileView extends FrameLayout {

	private Subscription subscription = null;

	public ProfileView(Context context) {
		super(context);
		initialize(context);
	}

	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	private void initialize(Context context){
		View.inflate(context, R.layout.view_profile, this);
		HelperUIToolbar.setViewTopMarginAsStatusBar(context, findViewById(R.id.content_container));
    }

	public ProfileView setImageProfile(int resourceId){
		return setImageProfile(BitmapFactory.decodeResource(getResources(), resourceId));
	}

	/**
	 * Sizes come from dimension resources in pixels, and the scaling and circle drawing happen in
	 * ProfileIconView.
	 */
	public ProfileView setImageProfile(Bitmap image){
		float iconSize = getResources().getDimension(R.dimen.profile_icon_size);
		float iconImageSize = getResources().getDimension(R.dimen.profile_icon_image_size);
		((ProfileIconView)findViewById(R.id.profile_icon_view)).setImageBitmap(image, iconSize, iconImageSize);
		return this;
	}

	public ProfileView setImageBackground(int resourceId){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bitmap is decoded as mutable and has no target, so it is recycled directly once its
		// result is shown.
		options.inMutable = true;
		setImageBackground(null, BitmapFactory.decodeResource(getResources(), resourceId, options));
		return this;
	}

	/**
	 * Success sends the loaded bitmap down the same path. Failure passes null, which is ignored,
	 * so the current background stays.
	 */
	public BitmapTarget createImageBackgroundTarget(){
		return new BitmapTarget(){
			@Override
			public void onLoadSuccess(Bitmap bitmap){
				setImageBackground(this, bitmap);
			}

			@Override
			public void onLoadFailed(Throwable e){
				setImageBackground(this, null);
			}
		};
	}

	private void setImageBackground(final BitmapTarget target, final Bitmap bitmap){
		if(bitmap == null) return;
		// A newer request unsubscribes the pending one, so a late result cannot overwrite it.
		if(subscription != null) subscription.unsubscribe();
		int width = (int) getResources().getDimension(R.dimen.drawer_width);
		// Keeps the source aspect ratio at drawer width, multiplying before dividing: a 1000 by
		// 500 source at 300 px gives a height of 150.
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		subscription = Image.INSTANCE.blur(getContext(), 25, 1, bitmap, width, height).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Bitmap>(){

			@Override
			public void onCompleted(){

			}

			@Override
			public void onError(Throwable e){
				// Errors fall through to onNext with null, which clears the image and still
				// releases the source.
				onNext(null);
			}

			@Override
			public void onNext(Bitmap newBitmap){
				((ImageView)findViewById(R.id.background)).setImageBitmap(newBitmap);
				subscription = null;
				// A loader bitmap is returned through its target's dispose; a resource-decoded one
				// is recycled here.
				if(target != null){
					target.dispose();
				}else{
					bitmap.recycle();
				}
				invalidate();
			}
		});
	}

	/**
	 * Arguments are in the order id, name, email, which differs from the order the views are
	 * filled.
	 */
	public ProfileView setNameAndEmail(String id, String name, String email){
		((android.widget.TextView) findViewById(R.id.profile_name)).setText(name);
		((android.widget.TextView) findViewById(R.id.profile_email)).setText(email);
		((android.widget.TextView) findViewById(R.id.profile_id)).setText(id);
		return this;
	}
}
