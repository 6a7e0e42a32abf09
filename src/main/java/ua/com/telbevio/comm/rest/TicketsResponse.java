package ua.com.telbevio.comm.rest;

/**
 * Базовый ответ от API.
 */
public class TicketsResponse {


    /**
     * Результат запроса.
     */
    public TicketsRequestResult result;
}
