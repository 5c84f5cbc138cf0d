/*
 * Unpacks every entry of a RAR archive into a destination folder with junrar, while counting the
 * bytes written in one static field. extract resets the count, walks the file headers, skips
 * entries that resolve outside the destination, creates folders, and streams each file through a
 * counting wrapper. Another thread can poll getExtractedBytes meanwhile. Because the counter is
 * shared, only one extraction at a time gives a meaningful count.
 */
package app.logging;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Extracts a RAR archive and counts the bytes written so far, which the progress timer reads.
 */
public final class ArchiveReader {
    private static volatile long extractedBytes = 0;

    public static Long getExtractedBytes() {
        return extractedBytes;
    }

    public static void extract(String archivePath, String destination) throws IOException, RarException {
        extractedBytes = 0;
        File target = new File(destination);

        try (Archive archive = new Archive(new File(archivePath))) {
            for (FileHeader header : archive.getFileHeaders()) {
                // Backslashes become slashes, so a name like "SAMP\main.scm" makes a SAMP
                // subfolder instead of one file with a backslash in its name.
                File entryFile = new File(target, header.getFileName().replace('\\', '/'));

                // skip entries that would land outside the target folder
                if (!entryFile.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    // Example: with destination /sd/SUPREME, "../x" resolves to /sd/x and is
                    // skipped. A path in /sd/SUPREME2 also fails, because the prefix includes the
                    // trailing separator.
                    continue;
                }

                if (header.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }
                // A file entry can come before its folder's entry, or without one, so the parent
                // folder is made here too.
                entryFile.getParentFile().mkdirs();

                try (FileOutputStream fout = new FileOutputStream(entryFile)) {
                    // Both write overloads forward to the file and add to the count.
                    // OutputStream's write(byte[]) goes through the three-argument form, so bytes
                    // are never counted twice.
                    archive.extractFile(header, new OutputStream() {
                        @Override
                        public void write(int b) throws IOException {
                            fout.write(b);
                            extractedBytes++;
                        }

                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            fout.write(b, off, len);
                            extractedBytes += len;
                        }
                    });
                }
            }
        }
    }
}
