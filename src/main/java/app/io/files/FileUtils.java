/*
 * Creates a single directory or a single empty file through java.io.File; parent directories are
 * not created.
 */
package app.io.files;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    public void createDirectory(File file) {
        file.mkdir();
    }

    public void createFile(File file) throws IOException {
        file.createNewFile();
    }
}
