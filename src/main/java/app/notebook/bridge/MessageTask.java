package app.notebook.bridge;

/**
 * Passes the stored message to the notebook's showKeyboard when run.
 */
public final class MessageTask implements Runnable {

    public final WebMessageHandler host;
    public final String message;

    public MessageTask(WebMessageHandler host, String message) {
        this.host = host;
        this.message = message;
    }

    @Override
    public final void run() {
        host.notebookView.showKeyboard(message);
    }
}
