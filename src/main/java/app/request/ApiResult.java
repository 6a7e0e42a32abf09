/*
 * Base for Parcelable results that carry either data or an exception; each constructor sets one
 * and leaves the other null. Subclasses supply CREATOR and writeToParcel, which is why the
 * missing-CREATOR lint check is suppressed here.
 */
package app.request;

import android.annotation.SuppressLint;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public abstract class ApiResult<T> implements Parcelable {
    public final T data;
    public final Exception exception;

    public ApiResult(T data) {
        this.data = data;
        this.exception = null;
    }

    public ApiResult(Exception exception) {
        this.data = null;
        this.exception = exception;
    }

    @Override
    public String toString() {
        // Prints data when there is no exception, otherwise the exception; for example,
        // "GatewayResponse [mData=ok] ", with a trailing space.
        return new StringBuilder().
                append(getClass().getSimpleName()).
                append(exception == null ? " [mData=" : " [mException=").
                append(exception == null ? data : exception).
                append("] ").
                toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
