package cloud.ui;

public final class ReloadIfNeededRunnable implements Runnable {

    public final FileBrowserFragment fragment;

    public ReloadIfNeededRunnable(FileBrowserFragment fragment) { this.fragment = fragment; }

    /**
     * Reloads only while needsRefresh is set; the flag is not changed here.
     */
    @Override
    public final void run()  {  if (fragment.needsRefresh) { fragment.reload(); }  }

}
