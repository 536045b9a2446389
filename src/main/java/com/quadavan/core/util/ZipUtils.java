/*
 * Expands a ZIP stream entry by entry into files and folders under a target directory, creating
 * missing parent folders as it goes.
 */
package com.quadavan.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Writes every entry of the archive under targetDir, folders included, then closes the stream.
     */
    public static void unzip(ZipInputStream zipInputStream, String targetDir) throws IOException {
        try (ZipInputStream in = zipInputStream) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // The entry name is taken as a path relative to targetDir, so "img/a.png" lands in
                // targetDir/img/a.png.
                File target = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    mkdirs(target);
                    continue;
                }
                // Archives may list a file without an entry for its folder, so the parent is
                // created before writing.
                mkdirs(target.getParentFile());
                try (OutputStream out = new FileOutputStream(target)) {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // each file gets only its own entry's bytes.
                    StreamUtils.copy(in, out);
                }
            }
        }
    }

    private static void mkdirs(File dir) throws IOException {
        // An existing directory passes; a failed creation throws and aborts the rest of the
        // archive.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
    }
}
