package cloud.ui;

import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.fragment.WolframCloudFileWebViewFragment$6;

public final class ContentLoadRunnable  implements Runnable  {

    public final FileBrowserFragment.ContentLoader owner;

    public ContentLoadRunnable(FileBrowserFragment.ContentLoader owner)    { this.owner = owner; }

    @Override
    public final void run()  {

        FileBrowserFragment caller = this.owner.fragment;

        // The current loadTask is passed in and then replaced by the returned task, before
        // updateContent runs.
        caller.loadTask = WolframCloudContentActivity.startLoadTask(new WolframCloudFileWebViewFragment$6(caller), caller, caller.loadTask);
        this.owner.fragment.updateContent();
    }

}
