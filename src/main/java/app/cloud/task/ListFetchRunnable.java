/*
 * Tells a ListFilesTask's callback that fetching has started; the task posts this to its handler.
 */
package app.cloud.task;

public final class ListFetchRunnable implements Runnable {
    public final ListFilesTask task;

    public ListFetchRunnable(ListFilesTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.callback.onFetchStarted();
    }
}
