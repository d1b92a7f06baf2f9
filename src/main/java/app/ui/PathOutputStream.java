package app.ui;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of a document opened through SAF, kept together with the local path it writes.
 */
public final class PathOutputStream extends FilterOutputStream {
    private final String path;

    public PathOutputStream(String path, OutputStream out) {
        super(out);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public String toString() {
        return "PathOutputStream(" + path + ")";
    }
}
