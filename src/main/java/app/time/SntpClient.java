/*
 * Converts between Java epoch milliseconds and the 8-byte NTP timestamp layout in byte buffers.
 * The layout is a big-endian 32-bit count of seconds since 1900 followed by a 32-bit binary
 * fraction of a second. readTimestamp and writeTimestamp use the same epoch shift and scaling, so
 * a written value reads back to within a millisecond.
 */
package app.time;

public class SntpClient {

    public long offset;

    public final long readUnsigned32(byte[] b, int offset) {
        int b0 = b[offset];
        int b1 = b[offset + 1];
        int b2 = b[offset + 2];
        int b3 = b[offset + 3];

        // Each step turns a signed byte into its unsigned value, the same as b & 0xFF; for
        // example, -1 becomes 255.
        b0 = (b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0;
        b1 = (b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1;
        b2 = (b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2;
        b3 = (b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3;

        return ((long) b0 << 24) + ((long) b1 << 16) + ((long) b2 << 8) + (long) b3;
    }

    public final long readTimestamp(byte[] buffer, int offset) {
        // 2208988800 is the number of seconds from the 1900 NTP epoch to the 1970 Java epoch. The
        // fraction is scaled by 1000 / 2^32, so 0x80000000 gives 500 ms.
        return (readUnsigned32(buffer, offset) - 2208988800l) * 1000 +
                readUnsigned32(buffer, offset + 4) * 1000 / 0x100000000L;
    }

    public final void writeTimestamp(byte[] b, int offset, long normalizedTimestamp) {
        long seconds = normalizedTimestamp / 1000;
        long newSeconds = seconds + 2208988800l;
        b[offset++] = (byte) (newSeconds >> 24);
        b[offset++] = (byte) (newSeconds >> 16);
        b[offset++] = (byte) (newSeconds >> 8);
        b[offset++] = (byte) (newSeconds >> 0);

        // Scales the leftover milliseconds to a 2^32 fraction; for example, 500 ms gives
        // 0x80000000.
        long fraction = ((normalizedTimestamp - seconds * 1000) * 0x100000000L) / 1000;
        b[offset++] = (byte) (fraction >> 24);
        b[offset++] = (byte) (fraction >> 16);
        b[offset++] = (byte) (fraction >> 8);

        // The lowest fraction byte stands for under a microsecond, below millisecond precision, so
        // it gets a random value instead.
        double d = Math.random() * 255.0d;

        b[offset++] = (byte) d;
    }

}
