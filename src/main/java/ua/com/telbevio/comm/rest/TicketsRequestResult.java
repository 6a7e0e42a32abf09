package ua.com.telbevio.comm.rest;

/**
 * Результат запроса к API.
 */
public class TicketsRequestResult {

    /**
     * 0 - Успешно. Иначе при запросе произошла ошибка.
     */
    public int code;

    /**
     * Описание результата операции. Как правило, описание ошибки.
     */
    public String description;
}
