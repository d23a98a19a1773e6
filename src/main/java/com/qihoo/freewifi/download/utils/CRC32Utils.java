/*
 * Computes a file's checksum by streaming it through a CheckedInputStream into a sink that
 * discards every byte, so the Checksum object accumulates the value while nothing is stored.
 * getCRC32 supplies a fresh CRC32 and turns an I/O failure into -1, while checksum accepts any
 * Checksum and returns the same instance it was given.
 */
package com.qihoo.freewifi.download.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class CRC32Utils {
    /**
     * 返回CRC32 Checksum，失败时返回-1
     */
    public static long getCRC32(File src) {
        // Stays -1 when checksum throws IOException; a CRC32 value is never negative, so -1 cannot
        // be mistaken for one.
        long result = -1;
        CRC32 crc32 = new CRC32();
        try {
            checksum(src, crc32);
            result = crc32.getValue();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 根据具体的Checksum算法，计算校验码
     */
    public static Checksum checksum(File src, Checksum checksum)
            throws IOException {
        // A directory cannot be read as a FileInputStream, and this unchecked exception is not
        // caught by getCRC32.
        if (src.isDirectory()) {
            throw new IllegalArgumentException(
                    "Checksums can't be computed on directories");
        }
        CheckedInputStream in = null;
        try {
            in = new CheckedInputStream(new FileInputStream(src), checksum);
            // Reading to the end of the stream is what feeds every byte into the checksum.
            copy(in, new NullOutputStream());
        } finally {
            // in is still null if the FileInputStream could not be opened.
            IOUtils.safeClose(in);
        }
        return checksum;
    }

    public static class NullOutputStream extends OutputStream {
        @Override
        public void write(byte[] b, int off, int len) {
            // do nothing
        }

        @Override
        public void write(int b) {
            // do nothing
        }

        @Override
        public void write(byte[] b) throws IOException {
            // do nothing
        }
    }

    public static int copy(InputStream in, OutputStream out) throws IOException {
        long count = copyLarge(in, out);
        // A count above Integer.MAX_VALUE, for a file over about 2 GiB, gives -1 instead of a
        // wrapped negative number.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyLarge(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024 * 8];
        long count = 0;
        int n = 0;
        while (-1 != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
