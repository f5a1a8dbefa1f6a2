package com.sollario.infinity.concurrent.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.httputils.DownloaderException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url to a target file on a background thread. When the file is already there the
 * request asks only for a newer copy (If-Modified-Since); a 304 keeps the file. The listener gets
 * progress, finished or failed on the main thread. Start it with execute(url) (queued with other
 * tasks) or downloadNow(url) (run at once on the thread pool).
 */
public class PS_LastModifiedDownloader extends AsyncTask<String, Integer, Boolean> {

    public interface PS_BinaryFileProgressListener {
        void updateProgress(Integer progress);

        void finished();

        void failed(DownloaderException ex);
    }

    protected String targetFilePath;
    protected PS_BinaryFileProgressListener listener;
    protected int httpCode;

    public PS_LastModifiedDownloader(Context context, String targetFilePath, boolean flag, PS_BinaryFileProgressListener listener) {
        this.targetFilePath = targetFilePath;
        this.listener = listener;
    }

    public void downloadNow(String url) {
        // Unlike execute, this does not wait behind other queued tasks.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            File target = new File(targetFilePath);
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // The file's time is set from the server's Last-Modified after each download, so this
            // asks with the server's own clock.
            if (target.exists())
                connection.setIfModifiedSince(target.lastModified());
            httpCode = connection.getResponseCode();
            // A 304 with no file (removed meanwhile) falls to the next check and fails.
            if (httpCode == HttpURLConnection.HTTP_NOT_MODIFIED && target.exists())
                return true;
            // Only 200 is accepted; other 2xx codes such as 206 fail.
            if (httpCode != HttpURLConnection.HTTP_OK)
                return false;

            target.getParentFile().mkdirs();
            // Its own part file, renamed over the target in one step: two downloads of the same
            // url (a puzzle's state and feed both ask for it) must not spoil each other's file.
            File part = File.createTempFile(target.getName(), ".part", target.getParentFile());
            // The length is -1 when the server does not send it, and then no progress is
            // published.
            int length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                if (length > 0)
                    publishProgress((int) (total * 100 / length));
            }
            out.close();
            in.close();

            if (!part.renameTo(target))
                return false;
            // This is done after the rename so the next request sends the server's time. It is 0
            // without a Last-Modified header, and the file then keeps its local write time.
            long lastModified = connection.getLastModified();
            if (lastModified > 0)
                target.setLastModified(lastModified);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // A percentage from 0 to 100.
        listener.updateProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            listener.finished();
        } else {
            // BADDOWNLOAD means an older copy is still there; NOCACHE means there is none.
            // httpCode stays 0 when no response arrived.
            DownloaderException.ERROR error = new File(targetFilePath).exists() ? DownloaderException.ERROR.BADDOWNLOAD : DownloaderException.ERROR.BADDOWNLOAD_NOCACHE;
            listener.failed(new DownloaderException(error, httpCode, "Download failed: " + targetFilePath));
        }
    }
}
