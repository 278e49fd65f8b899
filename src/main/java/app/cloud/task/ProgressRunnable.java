/*
 * Tells a ConnectionCheckTask's callback that the check has started; the task posts this to its
 * handler.
 */
package app.cloud.task;

public final class ProgressRunnable implements Runnable {
    public final ConnectionCheckTask task;

    public ProgressRunnable(ConnectionCheckTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.callback.onConnectionCheckStarted();
    }
}
