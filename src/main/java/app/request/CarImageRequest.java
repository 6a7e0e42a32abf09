/*
 * Fetches a car's scheme image named after the given code and keeps it as a PNG file, returning
 * the file's path as the result. A cached file younger than 24 hours is returned without any
 * network call. The file lives in external storage when that is mounted and falls back to the
 * internal cache directory otherwise.
 */
package app.request;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.io.IoUtils;

public class CarImageRequest extends StreamRequest<StringResult> {

	public final String code;

	public CarImageRequest(Context context, String name) {
		// appendEncodedPath leaves the name unescaped, so it must already be valid as a path
		// segment.
		super(context, ApiUrls.schemesBase.buildUpon().appendEncodedPath(name + ".png").build());
		code = name;
	}

	@Override public StringResult parseStream(InputStream stream) {
		File outputFile = getCacheFile();
		try {
			File cacheDir = outputFile.getParentFile();
			if (cacheDir != null) {
				// The parent directory is created first, because a missing directory would make
				// the FileOutputStream fail.
				cacheDir.mkdirs();
			}
			IoUtils.copy(stream, new FileOutputStream(outputFile));
			return new StringResult(outputFile.getAbsolutePath());
		} catch (IOException e) {
			// A partly copied image is no image: it goes, so the next load fetches it again.
			outputFile.delete();
			return errorResult(e);
		}
	}

	public final File getCacheFile() {
		File rootDir = getContext().getExternalFilesDir("cars");
		String state = Environment.getExternalStorageState();
		// If external storage is unmounted or unavailable, the image goes to the internal cache
		// directory instead.
		if (rootDir == null || !state.equals(Environment.MEDIA_MOUNTED)) {
			rootDir = getContext().getCacheDir();
		}
		return new File(rootDir, code + ".png");
	}

	@Override public int getConnectTimeout() {
		return 3 * 1000;
	}

	@Override public int getReadTimeout() {
		return 3 * 1000;
	}

	@Override public StringResult loadInBackground() {
		long now = System.currentTimeMillis();
		File cacheFile = getCacheFile();
		// The lifetime is 24 × 60 × 60 × 1000 = 86,400,000 ms, so a file modified at time T is
		// served from disk until T + 86,400,000 and is fetched again after that.
		if (cacheFile.exists() && now < (cacheFile.lastModified() + 24 * 60 * 60 * 1000)) {
			return new StringResult(cacheFile.getAbsolutePath());
		} else {
			return super.loadInBackground();
		}
	}

	public StringResult errorResult(Exception e) {
		return wrapError(e);
	}

	@Override public StringResult wrapError(Exception error) {
		return new StringResult(error);
	}
}
