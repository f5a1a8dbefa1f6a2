/*
 * doInBackground opens a POST connection, writes encodedString as its UTF-8 bytes, reads whichever
 * response stream the status code allows into response and returns whether the code was 2xx.
 * onPostExecute then hands the listener that body followed by the success flag. urlServer,
 * encodedString and completionListener must be set before execute.
 */
package com.sollario.infinity.concurrent;

import android.os.AsyncTask;

import com.sollario.infinity.components.Listeners;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a form (an application/x-www-form-urlencoded body) to urlServer on a background thread,
 * then reports the response body and whether the server answered 2xx on the main thread.
 */
public class FormPostTask extends AsyncTask<Void, Void, Boolean> {

    public String encodedString;
    public String urlServer;
    public Listeners.UploadCompletionListener completionListener;

    /**
     * Written on the worker thread and read in onPostExecute; it stays null when no body stream
     * was available or an exception was thrown.
     */
    protected String response;

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlServer).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            byte[] body = encodedString.getBytes("UTF-8");
            // Declares the exact length in bytes, not characters, so the body is streamed with a
            // Content-Length instead of being buffered first.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int code = connection.getResponseCode();
            // getInputStream throws for status codes of 400 and above, so those bodies come from
            // the error stream, which may be null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                in.close();
                response = bytes.toString("UTF-8");
            }
            // A 3xx answer still has its body read, but it counts as a failure.
            return code >= 200 && code < 300;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        completionListener.uploadResponse(response);
        completionListener.finished(success);
    }
}
