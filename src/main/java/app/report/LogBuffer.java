package app.report;

import a.b.d.h.k;

import app.time.DateUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps recent log entries keyed by a rising sequence number.
 */
public class LogBuffer {
    public final int capacity;
    public final AtomicInteger sequence = new AtomicInteger();
    public final k<Entry> entries = new k<Entry>(10);

    public LogBuffer(int capacity) {
        this.capacity = capacity;
    }

    public void logValue(String tag, Object value) {
        logMessage(tag, value == null ? null : value.toString());
    }

    public void logMessage(String tag, String message) {
        final int seq = sequence.incrementAndGet();
        // When full, the first slot is marked with k.f and b is set so the oldest entry gives way
        // before the insert.
        if (entries.b() >= capacity) {
            Object[] objs = entries.d;
            if (objs[0] != k.f) {
                objs[0] = k.f; // clear first entry
                entries.b = true;
            }
        }
        // Sequence keys only grow, so entries stay in insertion order.
        entries.c(seq, new Entry(seq, tag, message));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int size = entries.b();
        for (int i = 0; i < size; ++i) {
            Entry e = entries.d(i);
            sb.append(DateUtils.format(new Date(e.timestamp), "HH:mm:ss.SSS"))
                    .append(' ').append(e.tag).append(' ').append(e.message).append('\n');
        }
        return sb.toString();
    }

    static class Entry {
        public final long timestamp;
        public final String tag;
        public final String message;

        public Entry(int sequence, String tag, String message) {
            this.tag = tag;
            this.message = message;
            this.timestamp = System.currentTimeMillis();
        }
    }
}
