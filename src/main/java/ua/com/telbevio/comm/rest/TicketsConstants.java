package ua.com.telbevio.comm.rest;

/**
 * Query parameter names and values appended to every request by TicketsRailService.
 */
public class TicketsConstants {

    /**
     * Требуемый сервисом API ключ. Указывается в GET приложении с HTTPS запросах в параметрах.
     */
    public static final String API_KEY = "YOUR_API_KEY";

    /**
     * Имя HTTPS GET параметра, содержащего значение {@link #API_KEY}
     */
    public static final String PARAM_KEY = "key";

    /**
     * Имя HTTPS GET параметра, в котором передается текущий язык API.
     */
    public static final String PARAM_LANGUAGE = "lang";
}
