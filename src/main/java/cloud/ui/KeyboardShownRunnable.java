package cloud.ui;

/**
 * Posted after the keyboard has slid in: moves the page so the focused cell stays above it.
 */
public final class KeyboardShownRunnable implements Runnable {

    public final FileBrowserFragment fragment;

    public KeyboardShownRunnable(FileBrowserFragment fragment) { this.fragment = fragment; }

    @Override
    public final void run()  {  this.fragment.adjustForKeyboard(true);  }

}
