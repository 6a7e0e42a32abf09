package ua.com.telbevio.comm.rest;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

public class PdfResponseTest {

    @Test
    public void pdfJsonGivesResultAndBase64() {
        TicketsResponseEnvelope<PdfResponse> envelope = new Gson().fromJson(
                "{\"response\":{\"result\":{\"code\":0,\"description\":\"OK\"},\"pdf\":{\"base64_string\":\"JVBERi0=\"}}}",
                new TypeToken<TicketsResponseEnvelope<PdfResponse>>() {}.getType());
        assertEquals(0, envelope.response.result.code);
        assertEquals("JVBERi0=", envelope.response.pdf.pdfBase64);
    }
}
