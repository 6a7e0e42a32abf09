package app.time;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SntpClientTest {

    private final SntpClient client = new SntpClient();

    @Test
    public void timestampWrittenIsReadBack() {
        byte[] packet = new byte[48];
        long now = 1766059200123L;
        client.writeTimestamp(packet, 40, now);
        // The random lowest fraction byte moves the value by less than a millisecond.
        assertEquals(now, client.readTimestamp(packet, 40), 1);
    }

    @Test
    public void highBytesReadAsUnsigned() {
        assertEquals(0xFFFFFFFFL, client.readUnsigned32(new byte[] {-1, -1, -1, -1}, 0));
    }
}
