/*
 * Checks that readUnsigned32 reads four 0xFF bytes as 4294967295, not as the -1 they form as a
 * signed int.
 */
package app.time;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SntpClientTest {

    private final SntpClient client = new SntpClient();

    @Test
    public void highBytesReadAsUnsigned() {
        assertEquals(0xFFFFFFFFL, client.readUnsigned32(new byte[] {-1, -1, -1, -1}, 0));
    }
}
