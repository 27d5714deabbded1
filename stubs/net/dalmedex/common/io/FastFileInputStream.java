/*
 * Stand-in for the maker's common I/O library, which can't be had here: only the members that
 * IOUtility calls, reading the file through a buffered file stream.
 */
package net.dalmedex.common.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FastFileInputStream extends InputStream {

    private final InputStream in;

    public FastFileInputStream(final File file) throws IOException {
        in = new BufferedInputStream(new FileInputStream(file));
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
