package cloud.ui;

/**
 * Posted after the keyboard has slid in: moves the page so the focused cell stays above it.
 */
public final class ProgressRunnable implements Runnable {

    public final FileBrowserFragment fragment;

    public ProgressRunnable(FileBrowserFragment fragment) { this.fragment = fragment; }

    @Override
    public final void run()  {  this.fragment.setFocused(true);  }

}
