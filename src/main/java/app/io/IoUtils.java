package app.io;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content: Утилиты для работы с потоками ввода/вывода
 */
public class IoUtils {

    /**
     * Only IOException from close is swallowed; a null stream is ignored. This suits finally
     * blocks, where a close failure must not replace an earlier exception.
     */
    public static void closeQuietly(InputStream inputStream) {
        try {
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Content: считывает байты из потока 'inputStream' в массив байт, без указания размера массива 
     * @param inputStream - поток, откуда считываются данные 
     * @return byte[] - массив байт
     * @throws IOException при ошибке чтения
     */
    public static byte[] readBytes(InputStream inputStream)
            throws IOException {
        final ChunkedByteOutputStream bout = new ChunkedByteOutputStream();
        final byte[] buffer = new byte[4096];
        int bytesRead;

        // Reads until read returns -1; a read of 0 bytes just loops again. The stream is not
        // closed here. An empty stream yields ChunkedByteOutputStream.EMPTY.
        while (true) {
            bytesRead = inputStream.read(buffer);
            if (-1 == bytesRead) {
                break;
            }
            bout.write(buffer, 0, bytesRead);
        }

        return bout.toByteArray();
    }

    /**
     * Copies the whole stream to the output, then closes the output.
     */
    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        try {
            ByteStreams.copy(inputStream, outputStream);
        } finally {
            outputStream.close();
        }
    }
}
