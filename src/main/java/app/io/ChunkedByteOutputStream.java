package app.io;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a output stream in which the data is 
 * written into a byte array. The buffer automatically grows as data 
 * is written to it.
 * The data can be retrieved using toByteArray() and
 * toString().
 * <p>
 * Closing a ChunkedByteOutputStream has no effect. The methods in
 * this class can be called after the stream has been closed without
 * generating an IOException. 
 */

public class ChunkedByteOutputStream extends OutputStream {
    /**
     * Every empty toByteArray returns this same instance.
     */
    public static final byte[] EMPTY = new byte[0];

    /**
     * Data lives in a list of arrays. count is the total bytes written. bufferStart is the offset
     * of currentBuffer within the whole stream. So count - bufferStart is the write position
     * inside currentBuffer and never exceeds its length.
     */
    public List buffers = new ArrayList();
    
    public int bufferStart;
    public int currentBufferIndex;
    public int count;
    public byte[] currentBuffer;
    

    /**
     * Creates a new byte array output stream. The buffer capacity is 
     * initially 1024 bytes, though its size increases if necessary.
     */
    public ChunkedByteOutputStream() {
        allocateBuffer(1024);
    }


    /**
     * size is the total byte count needed, not a chunk size, except on the first call. For
     * example, after 1024 bytes, writing one more gives a chunk of max(2048, 1025 - 0) = 2048, and
     * bufferStart becomes 1024.
     */
    public final void allocateBuffer(int size) {
        if (currentBufferIndex < buffers.size() - 1) {
            //Reuse an old buffer.
            bufferStart += currentBuffer.length;
            currentBufferIndex++;
            currentBuffer = (byte[]) buffers.get(currentBufferIndex);
        } else {
            //Need a new buffer
            int newSize;
            // First call, from the constructor: the chunk is exactly size bytes and starts at
            // offset 0.
            if (currentBuffer == null) {
                newSize = size;
                bufferStart = 0;
            } else {
                newSize = Math.max(currentBuffer.length * 2, size - bufferStart);
                bufferStart += currentBuffer.length;
            }
            currentBufferIndex++;
            currentBuffer = new byte[newSize];
            buffers.add(currentBuffer);
        }
    }


    /**
     * Creates a newly allocated byte array. Its size is the current 
     * size of this output stream and the valid contents of the buffer 
     * have been copied into it. 
     *
     * @return  the current contents of this output stream, as a byte array.
     */
    public synchronized byte[] toByteArray() {
        // No new array is allocated for an empty stream.
        if (count == 0) {
            return EMPTY;
        }
        byte[] newbuf = new byte[count];
        int pos = 0;
        int remaining = count;
        // Chunks are copied in order; only the last one is partial. For example, count 1500 over
        // chunks of 1024 and 2048 copies 1024, then 476.
        for (int i = 0; i < buffers.size(); i++) {
            byte[] buf = (byte[]) buffers.get(i);
            int c = Math.min(buf.length, remaining);
            System.arraycopy(buf, 0, newbuf, pos, c);
            pos += c;
            remaining -= c;
            if (remaining == 0) {
                break;
            }
        }
        return newbuf;
    }


    /**
     * Converts the buffer's contents into a string, translating bytes into
     * characters according to the platform's default character encoding.
     *
     * @return String translated from the buffer's contents.
     */
    @Override
    public String toString() {
        // Decoding uses the platform default charset, not a fixed one.
        return new String(toByteArray());
    }
    
    
    /**
     * Writes the specified byte to this output stream.
     *
     * @param   b   the byte to be written.
     */
    @Override
    public synchronized void write(int b) {        
        int newcount = count + 1;
        int pos = count - bufferStart;
        // A position equal to the chunk length means the current chunk is full, so the byte goes
        // to index 0 of a new chunk.
        if (pos == currentBuffer.length) {
            allocateBuffer(newcount);
            pos = 0;
        }
        currentBuffer[pos] = (byte) b;
        count = newcount;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array 
     * starting at offset <code>off</code> to this byte array output stream.
     *
     * @param   b     the data.
     * @param   off   the start offset in the data.
     * @param   len   the number of bytes to write.
     */
    @Override
    public void write(byte b[], int off, int len) {
        // The (off + len) < 0 test catches int overflow of off + len. Bad bounds throw before any
        // state changes.
        if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        synchronized (this) {
            int newcount = count + len;
            int remaining = len;
            int inBufferPos = count - bufferStart;
            while (remaining > 0) {
                // part is whatever fits in the rest of the current chunk. The source offset off +
                // len - remaining advances by what was copied. For example, at position 1000 of a
                // 1024 chunk, 100 bytes copy as 24, then 76 at index 0 of the next chunk.
                int part = Math.min(remaining, currentBuffer.length - inBufferPos);
                System.arraycopy(b, off + len - remaining, currentBuffer, inBufferPos, part);
                remaining -= part;
                // A new chunk is taken only while bytes remain. A write that exactly fills a chunk
                // leaves it full, and the next write allocates.
                if (remaining > 0) {
                    allocateBuffer(newcount);
                    inBufferPos = 0;
                }
            }
            // count moves only after every byte is copied, so the position math above stays
            // relative to the old count.
            count = newcount;
        }
    }

    /**
     * Closing a <tt>ChunkedByteOutputStream</tt> has no effect. The methods in
     * this class can be called after the stream has been closed without
     * generating an <tt>IOException</tt>.
     */
    @Override
    public void close() {
        //do nothing
    }

}
