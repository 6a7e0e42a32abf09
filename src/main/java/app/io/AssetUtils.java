/*
 * Loads a bundled asset by path as raw bytes, or as text by passing those bytes through
 * StringUtils.toUtf8String.
 */
package app.io;

import android.content.Context;

import app.ui.text.StringUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files bundled in the app's assets.
 */
public class AssetUtils {

    public static byte[] readAssetBytes(Context context, String path) throws IOException {
        InputStream in = context.getAssets().open(path);
        // The stream is closed whether or not reading throws, and an IOException from open or from
        // the read still reaches the caller.
        try {
            return IoUtils.readBytes(in);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static String readAssetText(Context context, String path) throws IOException {
        return StringUtils.toUtf8String(readAssetBytes(context, path));
    }
}
