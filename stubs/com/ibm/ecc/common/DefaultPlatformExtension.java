// Stand-in for the ECC update-service client (backed by a local update repository): secure
// deletion of a stored file such as a credential.
package com.ibm.ecc.common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class DefaultPlatformExtension {

    /**
     * Overwrites the file's bytes with zeros, then deletes it. A relative path names a file in the
     * root data directory; a missing file is left alone.
     */
    public void deleteSecurely(String path) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(Config.getRootDataDirectory(), path);
        }
        if (!file.isFile()) {
            return;
        }
        try {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                byte[] zeros = new byte[8192];
                long left = out.length();
                while (left > 0) {
                    int n = (int) Math.min(left, zeros.length);
                    out.write(zeros, 0, n);
                    left -= n;
                }
                out.getFD().sync();
            }
            Files.delete(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot delete " + file, e);
        }
    }
}
