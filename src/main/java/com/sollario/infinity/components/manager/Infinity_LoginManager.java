package com.sollario.infinity.components.manager;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.concurrent.FormPostTask;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import org.json.JSONObject;

/**
 * Signs the user in with the app's server: posts the url-encoded username and password to the
 * url it is given (the purchases url); an answer of {"success":true} logs in, anything else
 * fails. The listener is told on the main thread.
 */
public class Infinity_LoginManager extends PS_LoginManager {
    public String infinityURL;

    @Override
    public void login(String url, String username, String password, final LoginListener listener) {
        FormPostTask task = new FormPostTask();
        task.urlServer = url;
        // Both values are url-encoded, so "&" or "=" in a password cannot split the fields: "a&b"
        // becomes "a%26b".
        task.encodedString = "username=" + StaticUtils.urlEncode(username) + "&password=" + StaticUtils.urlEncode(password);
        task.completionListener = new Listeners.UploadCompletionListener() {
            protected String response;

            @Override
            public void uploadResponse(String response) {
                // The body is kept for finished(), which parses it.
                this.response = response;
            }

            @Override
            public void finished(Boolean success) {
                try {
                    // A failed post is not parsed. "success" must be JSON true; a missing key, or
                    // a body that is not a JSON object, counts as failure.
                    success = success && new JSONObject(response).optBoolean("success", false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    success = false;
                }
                if (success) {
                    // This is set only on success; a failure leaves the earlier value.
                    loggedIn = true;
                    listener.success();
                } else {
                    listener.failure("Login failed");
                }
            }
        };
        task.execute();
    }
}
