/*
 * Turns an exception into a user message resource and an icon. getErrorInfo looks the exception's
 * class up in ERROR_MESSAGES, climbing superclasses until it finds a match. It then finds the icon
 * in ERROR_ICONS, keyed by that message resource.
 */
package app.agent;

import android.content.Context;
import android.util.Pair;
import android.util.SparseIntArray;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

import ua.com.telbevio.R;

public class AgentErrorMapper {
    public static final Map<Class<?>, Integer> ERROR_MESSAGES;
    public static final SparseIntArray ERROR_ICONS;

    static {
        ERROR_MESSAGES = Maps.newHashMap();
        ERROR_ICONS = new SparseIntArray();

        // Подключения
        ERROR_MESSAGES.put(UnknownHostException.class, R.string.err_no_internet);
        ERROR_MESSAGES.put(SocketException.class, R.string.err_no_internet);

        // IOException catches any IO subclass without its own entry; e.g. a FileNotFoundException
        // climbs to here. SocketException, also an IOException, is listed separately so that it
        // shows the no-internet text instead.
        ERROR_MESSAGES.put(IOException.class, R.string.err_agent_io_exception);

        // Таймауты
        ERROR_MESSAGES.put(SocketTimeoutException.class, R.string.err_agent_timeout);
        // Timeout classes are matched at their own level before the walk could reach an
        // IOException ancestor, so a SocketTimeoutException shows the timeout text rather than the
        // IO one.
        ERROR_MESSAGES.put(ConnectTimeoutException.class, R.string.err_agent_timeout);

        // Все остальные ошибки
        ERROR_MESSAGES.put(Exception.class, R.string.err_agent_generic_error);

        // Иконки
        ERROR_ICONS.put(R.string.err_no_internet, R.drawable.img_err_connection);
        ERROR_ICONS.put(R.string.err_agent_io_exception, R.drawable.img_err_server);
        ERROR_ICONS.put(R.string.err_agent_timeout, R.drawable.img_err_server);
        ERROR_ICONS.put(R.string.err_agent_generic_error, R.drawable.img_err_server);
    }

    /**
     * Конвертит исключение в текст ошибки и иконку.
     */
    @SuppressWarnings("WeakerAccess")
    public static Pair<CharSequence, Integer> getErrorInfo(Context context,
                                                           Exception error) {
        Integer messageResource = null;
        Class<?> errorClass = error.getClass();

        // Перебираем классы исключений с возомжностью возвращения к предкам
        while (messageResource == null && errorClass != null) {
            messageResource = ERROR_MESSAGES.get(errorClass);
            errorClass = errorClass.getSuperclass();
        }

        // Если мы ошибку так и не нашли, то ставим стандартную
        if (messageResource == null) {
            messageResource = R.string.err_unknown;
        }

        // SparseIntArray returns 0 for a missing key, so a message without an icon entry, such as
        // err_unknown, falls back to the server image.
        int drawable = ERROR_ICONS.get(messageResource);
        if (drawable == 0) {
            drawable = R.drawable.img_err_server;
        }

        return Pair.create(context.getText(messageResource), drawable);
    }
}
