/*
 * Fetches a URL over HTTP into a file on whichever thread calls run, and reports start, each
 * chunk, then either completion or one error to a single listener. Only a 2xx response is written,
 * and a failure at any step ends in onDownloadError instead of onDownloadCompleted.
 */
package com.quadavan.core.network;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file when run, writing the file afresh, and reports each step to the
 * listener, which must be set first, on the thread that runs it.
 */
public class FileDownloader implements Runnable {

    public interface DownloadListener {
        void onDownloadStarted(String url, boolean isPartial);

        void onDownloadProgress(String url, int downloadedLength, int contentLength);

        void onDownloadCompleted(String url, String filePath);

        void onDownloadError(Exception ex);
    }

    private final String url;
    private final String filePath;
    private DownloadListener downloadListener;

    public FileDownloader(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, and a scheme whose
            // connection is not an HttpURLConnection fails the cast; both are reported through
            // onDownloadError.
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            // HttpURLConnection gives -1 when the length is unknown, and the listener receives
            // that value as it is.
            int contentLength = connection.getContentLength();
            // Always reported as not partial, because FileOutputStream truncates any existing file
            // at filePath.
            downloadListener.onDownloadStarted(url, false);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(filePath)) {
                byte[] buffer = new byte[8192];
                int downloaded = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    // Reports the running total after each chunk; for example, 20000 bytes read as
                    // 8192, 8192 and 3616 give 8192, 16384 and 20000.
                    downloadListener.onDownloadProgress(url, downloaded, contentLength);
                }
            }
        } catch (IOException | ClassCastException e) {
            downloadListener.onDownloadError(e);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only when no exception was caught, after both streams are closed and the
        // connection is released.
        downloadListener.onDownloadCompleted(url, filePath);
    }
}
