/*
 * Shared Runnable whose run method does nothing.
 */
package cloud.ui;

public final class NoOpRunnable  implements Runnable  {

    public static final NoOpRunnable INSTANCE = new NoOpRunnable();

    @Override
    public final void run() {
    }

}
