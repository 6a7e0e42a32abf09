/*
 * Fetches one reservation's e-ticket as a PDF through RoboSpice. loadDataFromNetwork reads the
 * stored user profile, calls BookingService with the profile's auth key and the reservation id,
 * and returns the PDF as the base64 string carried in the response.
 */
package ua.com.telbevio.comm.rest;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import app.util.AppContainer;

import app.account.UserProfile;

/**
 * RoboSpice request для загрузки e-билета в виде PDF файла.
 */
public class GetETicketPdfRequest extends RetrofitSpiceRequest<String, BookingService> {

    public final String mReservationId;


    public GetETicketPdfRequest(String reservationId) {
        super(String.class, BookingService.class);
        mReservationId = reservationId;
    }


    @Override
    public String loadDataFromNetwork() throws Exception {
        final UserProfile profile = AppContainer.getProfileStorage().load();
        if (profile == null) {
            throw new IllegalStateException("user profile is null");
        }
        final TicketsResponseEnvelope<PdfResponse> envelope =
                getService().getETicketPdf(profile.authKey, mReservationId);
        final PdfResponse response = envelope.response;
        final int resultCode = response.result.code;
        // Only result code 0 reaches the PDF payload; any other code is thrown as a
        // TicketsApiException carrying that code.
        if (resultCode != 0) {
            throw new TicketsApiException(resultCode);
        }
        return response.pdf.pdfBase64;
    }
}
