/*
 * Static logger on top of android.util.Log. Each call compares its priority with the shared
 * config.level, renders the message through AppContainer.toText and optional String.format
 * arguments, and hands it to the replaceable printer. At DEBUG level or lower, the printer adds
 * the caller's file and line to the tag and a timestamp and thread name to the message.
 */
package app.util;

import android.util.Log;

import java.text.SimpleDateFormat;

/**
 * Статический класс Логгер.
 */
public final class AppLog {

    /** Маркер конфигурации логгера */
    public interface LogTarget {
    }


    /** Конфигурация логгера: уровень отладки и тэг */
    public static class LogConfig implements LogTarget {
        /**
         * Log priorities rise from VERBOSE to ERROR, so this default lets every call through.
         * Setting ERROR keeps only the error calls.
         */
        public int level = Log.VERBOSE;
        public String tag= "";
    }


    /**
     * Принтер: формат вывода лога с временем и именем потока
     */
    public static class LogPrinter {

        public int println(int priority, String msg) {

            // Index 5 is a fixed depth into the current stack, so the file and line shown depend
            // on how many frames lie between the logging call and this method.
            String tag = config.level <= Log.DEBUG?
                    config.tag +"/"+ Thread.currentThread().getStackTrace()[5].getFileName()
                            +":"+ Thread.currentThread().getStackTrace()[5].getLineNumber()
                    :   config.tag;

            // Produces, for example, "14:03:07.250 main text".
            if (config.level <= Log.DEBUG)
                msg = String.format("%s %s %s",
                        new SimpleDateFormat("HH:mm:ss.SSS").format(System.currentTimeMillis()),
                        Thread.currentThread().getName(), msg );

            // Log.println returns the number of bytes written, and the public methods pass that
            // on.
            return Log.println(priority, tag, msg);
        }
    }

    /** Статическая конфигурация лога */
    public static final LogConfig config = new LogConfig();
    /** Статический Принтер */
    public static LogPrinter printer = new LogPrinter();



    /**
     * The level check comes first, so a disabled call skips toText. Without arguments, a message
     * containing % is not run through String.format.
     */
    public static int debug(Object content_or_format, Object... stringFormatArgs) {
        if (config.level <= Log.DEBUG) {
            String content = AppContainer.toText(content_or_format);
            content = stringFormatArgs.length > 0 ? String.format(content, stringFormatArgs) : content;
            return printer.println(Log.DEBUG, content);
        }
        return 0;
    }

    public static int error(Object content_or_format, Object... stringFormatArgs) {
        if (config.level <= Log.ERROR) {
            String content = AppContainer.toText(content_or_format);
            content = stringFormatArgs.length > 0 ? String.format(content, stringFormatArgs) : content;
            return printer.println(Log.ERROR, content);
        }
        return 0;
    }

    public static int verbose(Object content_or_format, Object... stringFormatArgs) {
        if (config.level <= Log.VERBOSE) {
            String content = AppContainer.toText(content_or_format);
            content = stringFormatArgs.length > 0 ? String.format(content, stringFormatArgs) : content;
            return printer.println(Log.VERBOSE, content);
        }
        return 0;
    }

    /**
     * The stack trace is appended after a newline.
     */
    public static int debug(Throwable throwable, Object content_or_format, Object... strFormatArgs) {
        if (config.level <= Log.DEBUG) {

            String content = AppContainer.toText(content_or_format);
            content = strFormatArgs.length > 0 ? String.format(content, strFormatArgs) : content;

            return printer.println(Log.DEBUG, content
                    +'\n'+ Log.getStackTraceString(throwable));
        }
        return 0;
    }

    public static int error(Throwable throwable, Object content_or_format, Object... strFormatArgs) {
        if (config.level <= Log.ERROR) {

            String content = AppContainer.toText(content_or_format);

            content = strFormatArgs.length > 0? String.format(content, strFormatArgs) : content;

            return printer.println(Log.ERROR, content
                    +'\n'+ Log.getStackTraceString(throwable));
        }
        return 0;
    }

    /**
     * Logs only the stack trace, with no message; describeError uses this for a failed asset
     * parse.
     */
    public static int error(Throwable throwable) {
        return config.level <= Log.ERROR?
                printer.println(Log.ERROR, Log.getStackTraceString(throwable)) : 0;
    }
}
