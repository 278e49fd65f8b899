package cloud.ui;

/**
 * Shows the fragment's progress indicator when run; never hides it.
 */
public final class ProgressRunnable implements Runnable {

    public final FileBrowserFragment fragment;

    public ProgressRunnable(FileBrowserFragment fragment) { this.fragment = fragment; }

    @Override
    public final void run()  {  this.fragment.setProgressVisible(true);  }

}
