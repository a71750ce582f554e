/*
 * Caches loads of texture diffuse bitmaps as BitmapShaders, keyed by texture name, and hands out
 * the results through Rx observables. loadBitmapShader registers or reuses a LoadInfo entry, load
 * fills in its shader from TextureManager, and each subscriber then gets a copy of that shader and
 * is completed. All bookkeeping runs under one lock. clear completes the pending subscribers and
 * drops every entry, so results that arrive later are ignored.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Texture;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetShader;
import com.obrera.library.services.image.Image;
import com.obrera.library.services.rx.RxUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class PainterResources{

	public static final PainterResources INSTANCE = new PainterResources();

	private final Object lock = new Object();
	private final List<LoadInfo> listLoad = new ArrayList<>();
	private boolean enabled = true;
	/**
	 * Stands for a disabled or failed load. LoadInfo.sendResults emits no value for it.
	 */
	private final LoadInfoShader FAILED_SHADER = new LoadInfoShader(new BitmapShader(Image.INSTANCE.createBitmap(1,1, Bitmap.Config.ALPHA_8), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP), 1, 1, null);

	private PainterResources(){
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Observable<LoadInfoShader> loadBitmapShader(Texture texture){
		if(!enabled){
			return Observable.just(FAILED_SHADER);
		}

		final boolean needsLoad;
		final LoadInfo info;

		synchronized (lock){
			LoadInfo infoTemp = null;
			for(final LoadInfo listInfo : listLoad){
				// The last entry with an equal texture name is reused. A null texture or name
				// never matches, so each such call creates a new entry.
				if(texture != null && texture.name != null && listInfo.texture != null && texture.name.equals(listInfo.texture.name)){
					infoTemp = listInfo;
				}
			}
			needsLoad = infoTemp == null;
			if(needsLoad){
				listLoad.add(infoTemp = new LoadInfo(texture));
			}
			info = infoTemp;
		}

		return RxUtils.background(subscriber -> {
			synchronized (lock){
				// For an entry removed by clear(), the subscriber is completed at once without a
				// value.
				if(!listLoad.contains(info)){
					subscriber.onCompleted();
					return;
				}
				info.subscribers.add(subscriber);
				// If the shader has already arrived, the subscriber is served immediately.
				if(info.shader != null){
					info.sendResults();
				}
			}
			// Loading is started only by the observable whose call created the entry.
			if(needsLoad) {
				load(info);
			}
		});
	}

	private void load(final LoadInfo loadInfo){
		TextureManager.getInstance().getBitmap(loadInfo.texture, MaterialInfo.Field.diffuse, new BitmapTargetShader() {
			@Override
			protected void onLoadedBitmapShader(BitmapShader shader, int shaderWidth, int shaderHeight) {
				LoadInfoShader loadInfoShader = new LoadInfoShader(shader, shaderWidth, shaderHeight, null);
				synchronized(lock){
					loadInfo.shader = loadInfoShader;
					sendResults(loadInfo);
				}
			}
			@Override
			public void onLoadFailed(Throwable error) {
				synchronized(lock){
					loadInfo.shader = FAILED_SHADER;
					sendResults(loadInfo);
				}
			}
		});
	}

	private void sendResults(LoadInfo loadInfo){
		synchronized(lock){
			// Results reach subscribers only while the entry is still cached.
			if(listLoad.contains(loadInfo)){
				loadInfo.sendResults();
			}
		}
	}

	public void clear(){
		synchronized (lock){
			for(final LoadInfo info : listLoad){
				info.sendResults();
			}
			listLoad.clear();
		}
	}

	private class LoadInfo{
		private final List<Subscriber<? super LoadInfoShader>> subscribers = new ArrayList<>();
		private final Texture texture;
		private LoadInfoShader shader = null;

		private LoadInfo(Texture texture){
			this.texture = texture;
		}

		/**
		 * Each subscriber is removed before it is notified, so it receives at most one value and
		 * then completion. A failed load completes without a value.
		 */
		private void sendResults(){
			Iterator<Subscriber<? super LoadInfoShader>> iterator = subscribers.iterator();
			while(iterator.hasNext()){
				Subscriber<? super LoadInfoShader> subscriber = iterator.next();
				iterator.remove();
				if(shader != null && shader != FAILED_SHADER){
					subscriber.onNext(new LoadInfoShader(shader, null));
				}
				subscriber.onCompleted();
			}
		}
	}

	public static class LoadInfoShader {
		private final Matrix matrix = new Matrix();
		private final BitmapShader shader;
		private final int width, height;

		/**
		 * Scales the bitmap to 100 units per side times the texture scale, and applies any
		 * rotation in the negative direction. For example, width 256 and scale 1 give 100 / 256 =
		 * 0.390625.
		 */
		private LoadInfoShader(BitmapShader shader, int width, int height, Texture texture) {
			float scale = texture == null ? 1 : texture.getScaleMultipliedByDefault();
			this.shader = shader;
			this.width = width;
			this.height = height;
			matrix.setScale((float) 100 / width * scale, (float) 100 / height * scale);
			if(texture != null && texture.rotate != null){
				matrix.postRotate(-texture.rotate);
			}
		}

		public LoadInfoShader(LoadInfoShader shader, Texture texture) {
			this(shader.shader, shader.width, shader.height, texture);
		}

		/**
		 * The matrix is set on the shader at every call because copies of one LoadInfoShader share
		 * the same BitmapShader.
		 */
		public void setupPaint(Paint paint){
			shader.setLocalMatrix(matrix);
			paint.setShader(shader);
		}
	}
}
