/*
 * Stand-in for the maker's common I/O library, which can't be had here: only the members that
 * IOUtility calls, writing the file through a buffered file stream.
 */
package net.dalmedex.common.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FastFileOutputStream extends OutputStream {

    private final OutputStream out;

    public FastFileOutputStream(final File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
    }

    @Override
    public void write(final int b) throws IOException {
        out.write(b);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
