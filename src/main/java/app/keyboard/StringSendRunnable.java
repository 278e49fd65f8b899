/*
 * Sends its text as key events through the shared instrumentation on whatever thread runs it. Any
 * failure, including a non-String CharSequence failing the cast, is only printed.
 */
package app.keyboard;

public final class StringSendRunnable implements Runnable {
    public final CharSequence text;

    public StringSendRunnable(CharSequence text) {
        this.text = text;
    }

    @Override
    public final void run() {
        try {
            CloudKeyboardView.instrumentation.sendStringSync((String) text);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
