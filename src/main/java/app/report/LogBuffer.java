/*
 * Keeps the most recent log lines in memory, up to a fixed capacity, and prints them with their
 * times. Each entry is keyed by a rising sequence number. Because append receives ever larger
 * keys, the sparse array stays in insertion order and index 0 holds the oldest entry. toString
 * prints one "time tag message" line per entry.
 */
package app.report;

import android.support.v4.util.SparseArrayCompat;

import app.time.DateUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class LogBuffer {
    public final int capacity;
    public final AtomicInteger sequence = new AtomicInteger();
    public final SparseArrayCompat<Entry> entries = new SparseArrayCompat<Entry>(10);

    public LogBuffer(int capacity) {
        this.capacity = capacity;
    }

    public void logValue(String tag, Object value) {
        // A null value stays null and prints as "null".
        logMessage(tag, value == null ? null : value.toString());
    }

    public void logMessage(String tag, String message) {
        final int seq = sequence.incrementAndGet();
        // When full, the oldest entry gives way before the insert.
        if (entries.size() >= capacity) {
            // Example: with capacity 3 and keys 1, 2, 3 stored, logging again removes key 1 and
            // then appends key 4.
            entries.removeAt(0); // clear first entry
        }
        entries.append(seq, new Entry(seq, tag, message));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int size = entries.size();
        for (int i = 0; i < size; ++i) {
            Entry e = entries.valueAt(i);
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
            // Wall-clock time of logging, which toString formats as hours to milliseconds.
            this.timestamp = System.currentTimeMillis();
        }
    }
}
