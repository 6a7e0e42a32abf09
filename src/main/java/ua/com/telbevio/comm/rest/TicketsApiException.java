package ua.com.telbevio.comm.rest;

/**
 * Исключение, выбрасываемое в случае ошибки при обращении к API сервиса.
 */
public class TicketsApiException extends Exception {

    /**
     * Result code from the API; it is always nonzero, since code 0 counts as success.
     */
    public final int resultCode;

    public TicketsApiException(int resultCode) {
        super();
        this.resultCode = resultCode;
    }
}
