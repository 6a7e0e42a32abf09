package replacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.booking2.TrainListParser;
import app.booking2.TrainSearchResult;
import app.locale.Language;
import app.request.ApiRequest;
import app.request.StringResult;
import app.time.SntpClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app reaches the replacement servers with its own URLs and clients. */
@RunWith(RobolectricTestRunner.class)
public class ReachTest {

    @BeforeClass
    public static void startReplacement() throws Exception {
        ReplacementServer.start();
    }

    @Test
    public void trainSearchOverHttps() throws Exception {
        Bundle params = new Bundle();
        params.putString("from", "2200000");
        params.putString("to", "2218999");
        params.putString("date", LocalDate.now().plusDays(2).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        StringResult result = new ApiRequest(RuntimeEnvironment.getApplication(), ApiRequest.ApiEndpoint.SEARCH_TRAINS,
                params, Language.ENGLISH).onLoadInBackground();
        assertNull(result.exception);
        TrainSearchResult trains = (TrainSearchResult) new TrainListParser().parse(result.data);
        assertEquals(2, trains.items.size());
        assertEquals("091K", trains.items.get(0).train.id);
        assertTrue(trains.getSession().value.startsWith("S"));
    }

    @Test
    public void sntpAnswersWithItsClock() throws Exception {
        SntpClient client = new SntpClient();
        byte[] packet = new byte[48];
        packet[0] = 0x1B;
        long sent = System.currentTimeMillis();
        client.writeTimestamp(packet, 40, sent);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(packet, 48, InetAddress.getByName("0.ua.pool.ntp.org"), 123));
            socket.receive(new DatagramPacket(packet, 48));
        }
        assertEquals(sent, client.readTimestamp(packet, 24), 1);
        long serverTime = client.readTimestamp(packet, 40);
        assertTrue(serverTime >= sent - 1 && serverTime <= System.currentTimeMillis() + 1);
    }
}
