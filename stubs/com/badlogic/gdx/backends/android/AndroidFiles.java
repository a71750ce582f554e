// Stand-in for libGDX's Android backend (the patched engine's form is not served): plain files
// over java.io; internal and classpath paths resolve against the local folder.
package com.badlogic.gdx.backends.android;

import android.content.res.AssetManager;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;

public class AndroidFiles implements Files {
	protected final AssetManager assets;
	protected final String localpath;

	public AndroidFiles (AssetManager assets, String localpath) {
		this.assets = assets;
		this.localpath = localpath.endsWith("/") ? localpath : localpath + "/";
	}

	@Override
	public FileHandle getFileHandle (String path, FileType type) {
		switch (type) {
		case Absolute:
		case External:
			return new FileHandle(new File(path));
		default:
			// Internal and classpath paths resolve against the local folder, not against the APK
			// assets or the class loader as in libGDX.
			return new FileHandle(new File(localpath, path));
		}
	}

	@Override
	public FileHandle classpath (String path) {
		return getFileHandle(path, FileType.Classpath);
	}

	@Override
	public FileHandle internal (String path) {
		return getFileHandle(path, FileType.Internal);
	}

	@Override
	public FileHandle external (String path) {
		return getFileHandle(path, FileType.External);
	}

	@Override
	public FileHandle absolute (String path) {
		return getFileHandle(path, FileType.Absolute);
	}

	@Override
	public FileHandle local (String path) {
		return getFileHandle(path, FileType.Local);
	}

	@Override
	public String getExternalStoragePath () {
		return null;
	}

	@Override
	public boolean isExternalStorageAvailable () {
		return false;
	}

	@Override
	public String getLocalStoragePath () {
		return localpath;
	}

	@Override
	public boolean isLocalStorageAvailable () {
		return true;
	}
}
