// Stand-in for the subscription SDK's sign-in manager: no sign-in service of its own; an app subclass does the login.
package com.sollario.subscriptionsdk.managers.login;

/**
 * Base sign-in manager. PS_SubscriptionManager makes one through the public no-argument
 * constructor of the class it is given. The base signs in nobody: {@link #login} answers
 * failure, and a subclass that checks the credentials sets {@link #loggedIn}.
 */
public class PS_LoginManager {

    /** Told how a login ended. */
    public interface LoginListener {
        void success();

        void failure(String message);
    }

    /** True after a successful login, until {@link #logout()}. */
    protected boolean loggedIn;

    public PS_LoginManager() {
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void logout() {
        loggedIn = false;
    }

    /**
     * Signs in at the given url. The base has no sign-in service and answers failure.
     */
    public void login(String url, String username, String password, LoginListener listener) {
        if (listener != null) {
            listener.failure("No sign-in service");
        }
    }
}
