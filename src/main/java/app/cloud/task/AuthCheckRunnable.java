package app.cloud.task;

import cloud.ui.LoginFragment2;

import java.util.Objects;

public final class AuthCheckRunnable implements Runnable {
    public final OAuthRequestTask task;

    public AuthCheckRunnable(OAuthRequestTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // Throws ClassCastException unless the callback is a LoginFragment2, and
        // NullPointerException if it is null.
        Objects.requireNonNull((LoginFragment2) task.callback);
    }
}
