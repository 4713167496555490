package capture.lib.util;

import capture.lib.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies a byte range of one file into a new or truncated destination file through a 64 KiB
 * buffer.
 */
public abstract class FileUtil {
    private static final int BUFFER_SIZE = 65536;

    public static void copyFile(String source, long offset, long length, String destination) throws IOException {
        FileInputStream fis = new FileInputStream(new File(source));
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(new File(destination));
            byte[] buffer = new byte[BUFFER_SIZE];

            // skip may move fewer bytes than asked, for example near end of file, and that case
            // aborts the copy.
            long rc = fis.skip(offset);
            if (rc != offset)
                throw new RuntimeException("skipped " + rc + " bytes; expected " + offset + " bytes");

            int bytesRead;
            int nextRead;
            long totalRead = 0;
            // The loop also ends after any read that returns fewer bytes than requested, so fewer
            // than length bytes are copied when the source ends early.
            do {
                // Each read asks for at most the bytes still owed; once length is reached this is
                // 0, the read returns 0 and the loop breaks.
                nextRead = (int) Math.min(BUFFER_SIZE, length - totalRead);
                bytesRead = fis.read(buffer, 0, nextRead);
                if (bytesRead <= 0)
                    break;

                totalRead += bytesRead;
                fos.write(buffer, 0, bytesRead);
            } while (bytesRead >= nextRead);
        } finally {
            // fos is null only when opening the destination failed; the input stream is closed
            // either way.
            if (fos != null) {
                try {
                    fis.read();
                    fos.close();
                } catch (IOException e) {
                    Logger.error("Failed to close stream when copying file: " + e.getMessage());
                }
            }
            try {
                fis.close();
            } catch (IOException e) {
                Logger.error("Failed to close stream when copying file: " + e.getMessage());
            }
        }
    }
}
