/*
 * Defines loading a URI's body as a string, with the result or failure reported through a Guava
 * FutureCallback.
 */
package app.network;

import android.net.Uri;

import com.google.common.util.concurrent.FutureCallback;

public interface UriFetcher {

    void load(Uri uri, FutureCallback<String> callback);

}
