package app.network;

import android.net.Uri;

import c.c.a.f.a.a_2;

/**
 * Asynchronous loader that delivers a response string or a Throwable to the callback.
 */
public interface UriFetcher {

    void load(Uri uri, a_2<String> callback);

}
