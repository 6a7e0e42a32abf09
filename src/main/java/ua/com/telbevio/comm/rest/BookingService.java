package ua.com.telbevio.comm.rest;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Retrofit interface registered by TicketsRailService; the key and language query parameters are
 * added by its interceptor, so methods declare only their own parameters.
 */
public interface BookingService {

    /**
     * Получить e-билет в виде документа PDF.
     *
     * @param uid  ключ авторизации пользователя
     * @param pnr  номер заказа
     * @return response
     */
    @GET("/booking_pdf.json")
    TicketsResponseEnvelope<PdfResponse> getETicketPdf(@Query("auth_key") String uid,
                                                       @Query("reservation_id") String pnr);

}
