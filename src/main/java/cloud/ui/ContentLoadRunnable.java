package cloud.ui;

import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

import java.util.ArrayList;
import java.util.List;

public final class ContentLoadRunnable  implements Runnable  {

    public final FileBrowserFragment.ContentLoader owner;

    public ContentLoadRunnable(FileBrowserFragment.ContentLoader owner)    { this.owner = owner; }

    @Override
    public final void run()  {

        FileBrowserFragment caller = this.owner.fragment;

        // The current loadTask is passed in and then replaced by the returned task, before
        // updateContent runs.
        // the file's info: "<cloud url>files/<uuid>/info"
        List<String> infoUrls = new ArrayList<>();
        infoUrls.add(caller.app.getBaseUrl() + "files/" + caller.cloudFile.getUuid() + "/info");
        caller.loadTask = WolframCloudContentActivity.startLoadTask(infoUrls, caller, caller.loadTask);
        this.owner.fragment.updateContent();
    }

}
