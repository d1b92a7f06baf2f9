/*
 * Copies every byte from a readable channel into a file channel, then flushes the file and closes
 * both channels.
 */
package app.ui;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * Channel utilities.
 */
public abstract class ChannelUtils {
    public static final void copyChannel(ReadableByteChannel input, FileChannel output) throws IOException {
        try {
            // On API 23 and lower, copy through streams instead of transferFrom
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                InputStream inputStream = Channels.newInputStream(input);
                OutputStream outputStream = Channels.newOutputStream(output);
                byte[] buf = new byte[4096];
                for (;;) {
                    int numRead = inputStream.read(buf);
                    // End of stream gives -1, which stops the loop.
                    if (numRead <= 0) {
                        break;
                    }
                    outputStream.write(buf, 0, numRead);
                }
            } else {
                // Requests up to Long.MAX_VALUE bytes, written starting at file position 0.
                output.transferFrom(input, 0, Long.MAX_VALUE);
            }
            // force(false) pushes file content, but not metadata, to storage before closing.
            output.force(false);
        } finally {
            // Both channels are closed even when copying throws, so callers give up ownership of
            // them.
            input.close();
            output.close();
        }
    }
}
