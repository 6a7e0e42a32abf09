package ua.com.telbevio.comm.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Ответ API с e-билетом в формате PDF.
 */
public class PdfResponse extends TicketsResponse {

    public PdfData pdf;

    /**
     * Filled by Gson, which needs the no-argument constructor.
     */
    static class PdfData {
        @SerializedName("base64_string")
        public String pdfBase64;

        public PdfData() {}
    }
}
