package app.cloud.task;

import cloud.ui.SignUpWebViewFragment;

import java.util.Objects;

public final class AuthCheckRunnable implements Runnable {
    public final OAuthRequestTask task;

    public AuthCheckRunnable(OAuthRequestTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // Throws ClassCastException unless the callback is a SignUpWebViewFragment, and
        // NullPointerException if it is null.
        Objects.requireNonNull((SignUpWebViewFragment) task.callback);
    }
}
