package com.sollario.infinity.components.manager;

import android.os.Handler;
import android.os.Looper;

import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Signs the user in with the app's server: POSTs the url-encoded username and password to the
 * url it is given (the purchases url); a 200 answer with {"success":true} logs in, anything else
 * fails. The listener is told on the main thread.
 */
public class Infinity_LoginManager extends PS_LoginManager {
    public String infinityURL;

    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void login(final String url, final String username, final String password, final LoginListener listener) {
        if (username == null || password == null || username.trim().equals("") || password.trim().equals("")) {
            answer(listener, false, "Blank username or password");
            return;
        }
        final String loginUrl = url != null ? url : infinityURL;

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String message = "Login failed";
                HttpURLConnection connection = null;
                try {
                    String body = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                    connection = (HttpURLConnection) new URL(loginUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();

                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        success = new JSONObject(read(connection.getInputStream())).optBoolean("success", false);
                    } else {
                        message = "Login failed (HTTP " + code + ")";
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    message = "Login failed: " + ex.getMessage();
                } finally {
                    if (connection != null) connection.disconnect();
                }
                answer(listener, success, message);
            }
        }).start();
    }

    protected void answer(final LoginListener listener, final boolean success, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success) loggedIn = true;
                if (listener == null) return;
                if (success) {
                    listener.success();
                } else {
                    listener.failure(message);
                }
            }
        });
    }

    protected static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
