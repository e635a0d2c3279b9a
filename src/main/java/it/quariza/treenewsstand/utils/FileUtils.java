/*
 * Extracts a zip archive into a destination directory. unzip reads the entries from a stream one
 * at a time and passes each to unzipEntry, which either creates a directory or writes the entry's
 * bytes to a file. Every entry name goes through resolveEntryFile, so a name that resolves outside
 * the destination makes the whole extraction fail with an IOException.
 */
package it.quariza.treenewsstand.utils;

import it.quariza.utils.DLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class FileUtils {

    public static class SimpleUnzipper {
        private static final String TAG = "SimpleUnzipper";

        public static void unzip(InputStream is, String dest) throws Exception {

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;

            try {
            // The finally block closes the archive stream even when an entry fails, and any files
            // written before the failure stay on disk.
            while ((ze = zis.getNextEntry()) != null) {
                unzipEntry(new BufferedInputStream(zis), ze, dest);
            }
            } finally {
                zis.close();
            }

        }

        /**
         * This overload is for random-access archives. It closes the per-entry stream it opens,
         * which the stream-based overload never does.
         */
        protected static void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {
            BufferedInputStream bufIStream = new BufferedInputStream(zipfile.getInputStream(entry));
            unzipEntry(bufIStream, entry, outputDir);
            bufIStream.close();
        }

        protected static void unzipEntry(BufferedInputStream entryStream, ZipEntry entry, String outputDir) throws IOException {

            if (entry.isDirectory()) {
                createDir(resolveEntryFile(outputDir, entry.getName()));
                return;
            }

            File outputFile = resolveEntryFile(outputDir, entry.getName());
            if (!outputFile.getParentFile().exists()) {
                createDir(outputFile.getParentFile());
            }

            DLog.v(TAG, "Extracting: " + entry);
            // entryStream is not closed here because, when called from unzip, it wraps the shared
            // ZipInputStream, which must stay open for the next entry.
            BufferedInputStream inputStream = entryStream;
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

            try {
                NetworkUtils.copy(inputStream, outputStream);
            } finally {
                outputStream.flush();
                outputStream.close();
                System.gc();
            }
        }

        private static File resolveEntryFile(String outputDir, String name) throws IOException {
            // Both paths are canonicalized so that "..", "." and symbolic links are resolved
            // before the comparison. For example, outputDir /out with name ../etc/x gives /etc/x,
            // which is rejected.
            File base = new File(outputDir, ".").getCanonicalFile();
            File target = new File(outputDir, name).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator stops a sibling such as /outer from passing the prefix test
            // for /out.
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
                throw new IOException("Entry is outside of the target dir: " + name);
            }
            return target;
        }

        protected static void createDir(File dir) {
            if (!dir.exists()) {
                DLog.v(TAG, "Creating dir " + dir.getName());
                if (!dir.mkdirs()) {
                    throw new RuntimeException("Can not create dir " + dir);
                }
            }
        }
    }
}
