package com.zenrira.song.yalila.remix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies one URL into a file over java.net.HttpURLConnection, reporting the progress to a
 * {@link ProgressListener} that may stop the transfer.
 */
public final class Downloader {

    /**
     * Receives the size and the progress of a transfer.
     */
    public interface ProgressListener {
        /**
         * @return how many more bytes must arrive before the next onProgress call
         */
        int getMinimumProgressStep();

        /**
         * @param totalBytes the response's Content-Length, or -1 when the server gives none
         */
        void setTotalBytes(long totalBytes);

        /**
         * @param bytes the bytes received so far
         * @return true to stop the transfer; the partial file is then deleted
         */
        boolean onProgress(long bytes);
    }

    private Downloader() {
    }

    /**
     * Downloads fromUri into toFile, making its folder when missing.
     *
     * @param accept       the Accept header to send, or null for none
     * @param unacceptable MIME types refused before anything is written (parameters such as
     *                     "; charset=utf-8" are ignored), or null
     * @throws IOException on a status outside 2xx, a refused type or a network fault; no file is
     *                     left behind then
     */
    public static void download(String fromUri, File toFile, String accept, Collection<String> unacceptable, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP status " + status + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptable != null) {
                String mimeType = contentType.split(";", 2)[0].trim();
                for (String refused : unacceptable) {
                    if (mimeType.equalsIgnoreCase(refused)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            File folder = toFile.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create folder " + folder);
            }

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int step = listener.getMinimumProgressStep();
                byte[] buffer = new byte[16 * 1024];
                long bytes = 0;
                long reported = -1;
                long next = step;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= next) {
                        reported = bytes;
                        next = bytes + step;
                        stopped = listener.onProgress(bytes);
                    }
                }
                if (!stopped && reported != bytes) {
                    stopped = listener.onProgress(bytes);
                }
            }
            catch (IOException e) {
                //noinspection ResultOfMethodCallIgnored
                toFile.delete();
                throw e;
            }
            if (stopped) {
                //noinspection ResultOfMethodCallIgnored
                toFile.delete();
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
