package de.calvavio.norcamps.util.imagecache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    /**
     * Copies in 1024-byte chunks until end of stream. Neither stream is closed here. A read or
     * write failure ends the copy and is thrown on, so the caller can tell a partial copy from a
     * full one.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }
}
