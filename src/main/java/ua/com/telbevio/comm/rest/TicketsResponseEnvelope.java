package ua.com.telbevio.comm.rest;

/**
 * Контейнер API, в котором упаковывается ответ.
 */
public class TicketsResponseEnvelope<T extends TicketsResponse> {

    /**
     * Payload wrapped by the API; its result field says whether the call succeeded.
     */
    public T response;
}
