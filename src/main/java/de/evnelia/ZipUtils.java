/*
 * Writes files and directory trees into a deflate-compressed zip at best compression. zipFiles
 * opens the stream and routes each input: directories recurse through addDirectory, which hands
 * every plain file to addEntry for copying. Failures of any kind escape unchecked through rethrow,
 * and zipFiles wraps them as a file-write error that names the zip file.
 */
package de.evnelia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    public static void addEntry(final File baseDirectory, final File entryFile, final ZipOutputStream out, final String entryName) {
        FileInputStream in = null;
        try {
            // An explicit entry name wins; otherwise the name is the file's path relative to the
            // base directory.
            final ZipEntry entry = new ZipEntry(entryName != null ? entryName : FileUtils.relativePath(baseDirectory.getAbsolutePath(), entryFile.getAbsolutePath()));
            // store entry
            final long lastModified = entryFile.lastModified();
            entry.setTime(lastModified);
            // The modification time is kept both as the entry time and, in exact milliseconds, in
            // an lm: comment.
            entry.setComment("lm:" + Long.toString(lastModified));
            entry.setSize(entryFile.length());
            // add zip entry
            out.putNextEntry(entry);
            // create input stream on entry file
            in = new FileInputStream(entryFile);
            // copy contents
            int c;
            byte[] tmp = new byte[8192];
            // read returns -1 at end of file, which ends the copy loop.
            while ((c = in.read(tmp)) > 0) {
                out.write(tmp, 0, c);
            }
            // close file and entry
            in.close();
            out.closeEntry();
        } catch (Throwable t) {
            throw rethrow(t);
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    public static void addDirectory(final File baseDirectory, final File directory, final ZipOutputStream out) {
        assert directory.isDirectory();
        for (final File file : directory.listFiles()) {
            if (file.isDirectory()) {
                addDirectory(baseDirectory, file, out);
            } else {
                addEntry(baseDirectory, file, out, null);
            }
        }
    }

    /**
     * Deletes any old archive first, then zips the directory with itself as the base, so entry
     * names are relative to it.
     */
    public static void zip(final File file, final File directory) {
        if (file.exists()) file.delete();
        zipFiles(file, directory, null, new File[]{directory});
    }

    public static void zipFiles(final File zipFile, final File baseDirectory, final String entry, final File... files) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            out.setMethod(ZipOutputStream.DEFLATED);
            out.setLevel(Deflater.BEST_COMPRESSION);
            for (File f : files) {
                // Without a base directory, each input is its own base; the single entry name, if
                // given, is used for every plain file.
                final File d = (baseDirectory != null) ? baseDirectory : f;
                if (f.isDirectory()) {
                    addDirectory(d, f, out);
                } else {
                    addEntry(d, f, out, entry);
                }
            }
        } catch (Throwable t) {
            throw rethrow(ServiceException.ErrorCode.ERR_FILEWRITE.withCause(t, zipFile));
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    // throws any throwable without declaring it
    @SuppressWarnings ("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The unchecked cast to T is erased, so checked throwables pass without being declared;
        // the return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

}
