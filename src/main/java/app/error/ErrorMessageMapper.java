/*
 * Maps an exception to the string resource id of a user-facing message, and a message id to an
 * error icon. Both come from static tables that are filled once when the class loads. getMessageId
 * walks from the exception's own class up through its superclasses and stops at the first class it
 * finds in the table. That makes the most specific entry win, with Exception itself as the
 * catch-all.
 */
package app.error;

import android.util.SparseIntArray;

import com.google.common.collect.Maps;

import java.util.Map;

import ua.com.telbevio.R;

public class ErrorMessageMapper {

    public static final Map<Class<?>, Integer> exceptionMessages = Maps.newHashMap();
    public static final SparseIntArray exceptionIcons = new SparseIntArray();

    static {
        exceptionMessages.put(java.net.UnknownHostException.class, R.string.err_no_internet);
        exceptionMessages.put(java.net.SocketException.class, R.string.err_no_internet);
        exceptionMessages.put(java.io.IOException.class, R.string.err_io_exception);
        exceptionMessages.put(java.net.SocketTimeoutException.class, R.string.err_timeout);
        exceptionMessages.put(org.apache.http.conn.ConnectTimeoutException.class, R.string.err_timeout);
        exceptionMessages.put(java.lang.Exception.class, R.string.err_internal_error);

        // Icons are keyed by message resource id, not by exception class. err_internal_error has
        // no icon entry here.
        exceptionIcons.put(R.string.err_server_error, R.drawable.img_err_server);
        exceptionIcons.put(R.string.err_io_exception, R.drawable.img_err_server);
        exceptionIcons.put(R.string.err_timeout, R.drawable.img_err_server);
        exceptionIcons.put(R.string.err_no_internet, R.drawable.img_err_connection);
    }

    public final ErrorMessageTable resolver;

    public ErrorMessageMapper(ErrorMessageTable resolver) {
        // Rejects a null table at construction rather than at first use.
        if (resolver == null) throw new NullPointerException();
        this.resolver = resolver;
    }

    public final Integer getMessageId(Exception e) {
        Class<?> cls = e.getClass();
        Integer msgId = null;
        // Example: a SocketTimeoutException is found directly and gives err_timeout. A
        // ConnectException is not listed, so the walk reaches its superclass SocketException and
        // gives err_no_internet.
        for (; msgId == null && cls != null; cls = cls.getSuperclass()) {
            msgId = exceptionMessages.get(cls);
        }
        if (msgId == null)
            msgId = R.string.err_internal_error;
        return msgId;
    }
}
