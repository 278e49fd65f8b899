/*
 * Shows the function templates for an autocompletion symbol as a list of images. On first creation
 * it asks the notebook in the file browser's WebView for templates by posting a
 * getFunctionTemplates message with the symbol and an image width. Once messageResponse holds the
 * reply, populateTemplates turns it into one list item per image data URI. The reply and the
 * symbol survive recreation through the saved-state bundle, and a restored reply is shown at once
 * without a new request.
 */
package cloud.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.functiontemplate.FunctionTemplateItem;
import app.util.AppUtils;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.data.NotebookMessageResponse;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

public class FunctionTemplatesFragment extends Fragment {
    public static final int DEFAULT_ARG;
    public FlexibleAdapter<IFlexible> adapter;
    public List<String> functionTemplates;
    public List<IFlexible> items;
    /**
     * Reply holding the template image data URIs; it is serialized into the saved state and read
     * back on recreation.
     */
    public NotebookMessageResponse messageResponse;
    public RecyclerView recyclerView;
    /**
     * Symbol whose templates are shown; it goes into the request, the title view and each list
     * item.
     */
    public String autocompletion;
    public View rootView;
    /**
     * Host activity, set in onActivityCreated; the cast there requires the fragment to be hosted
     * by a WolframCloudFileWebViewActivity.
     */
    public WolframCloudFileWebViewActivity activity;

    static {
        DEFAULT_ARG = 0;
    }

    @Override // androidx.fragment.app.Fragment
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        // Each value is saved only when present, which is why restoring checks for each key before
        // reading it.
        NotebookMessageResponse notebookMessageResponse = this.messageResponse;
        if (notebookMessageResponse != null) {
            bundle.putSerializable("notebook_message_response", notebookMessageResponse);
        }
        String autocompletion = this.autocompletion;
        if (autocompletion != null) {
            bundle.putString("autocompletion", autocompletion);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.activity = (WolframCloudFileWebViewActivity) getActivity();
        this.recyclerView = this.rootView.findViewById(R.id.function_templates_recycler_view);
        // Only a fresh creation sends the request; after recreation the saved reply is reused
        // instead.
        if (bundle == null) {
            WolframCloudFileWebViewActivity wolframCloudFileWebViewActivity = this.activity;
            String autocompletion = this.autocompletion;
            // Without a file browser fragment on the activity, nothing is requested.
            FileBrowserFragment fileBrowserFragment = wolframCloudFileWebViewActivity.cloudFileFragment;
            if (fileBrowserFragment != null) {
                boolean isPortrait = false;
                if (fileBrowserFragment.app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    isPortrait = true;
                }
                // Escape the symbol so it stays inside the quoted JavaScript string.
                String symbol = autocompletion == null ? null : autocompletion.replace("\\", "\\\\").replace("'", "\\'");
                // The width sent is in density-independent pixels: the item image size (the tablet
                // size only on a tablet in landscape, the phone size otherwise) minus twice the
                // item padding, truncated at each step, divided by the display density. For
                // example, 300 px with 12 px padding at density 2.0 gives (300 - 24) / 2 = 138.
                fileBrowserFragment.webView.loadUrl("javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid' : 'GET_FUNCTION_TEMPLATES', 'command': 'getFunctionTemplates', 'symbol': '" + symbol + "' , 'width':" + ((int) ((int) ((int) (fileBrowserFragment.app.isTabletDevice() && !isPortrait ? fileBrowserFragment.app.getResources().getDimension(R.dimen.function_template_item_view_image_size_tablet) : fileBrowserFragment.app.getResources().getDimension(R.dimen.function_template_item_view_image_size_phone)) - fileBrowserFragment.app.getResources().getDimension(R.dimen.function_template_item_view_padding) * 2.0f) / fileBrowserFragment.app.getDisplayMetrics(fileBrowserFragment.hostActivity).density)) + "};window.postMessage(messageData, '*');");
            }
        }
        // The symbol is restored before the reply, so the items built by populateTemplates carry
        // the saved symbol.
        if (bundle != null) {
            if (bundle.containsKey("autocompletion")) {
                this.autocompletion = bundle.getString("autocompletion");
            }
            if (bundle.containsKey("notebook_message_response")) {
                this.messageResponse = (NotebookMessageResponse) bundle.getSerializable("notebook_message_response");
                populateTemplates();
            }
        }
        // This runs on every creation path, so the title shows the symbol even before templates
        // arrive; a null symbol leaves it empty.
        this.activity.titleView.setText(this.autocompletion);
    }

    /**
     * Builds the list only when the reply has a non-empty list of image data URIs; otherwise it
     * returns and the loading progress layout stays visible. Each item gets an id joined from a
     * fixed prefix and its index, plus its data URI, the symbol, the index and this fragment.
     * Calling it again replaces the layout manager, the items and the adapter.
     */
    public final void populateTemplates() {
        if (this.messageResponse != null && this.messageResponse.getFunctionTemplatesImagesDataUris() != null && !this.messageResponse.getFunctionTemplatesImagesDataUris().isEmpty()) {
            this.rootView.findViewById(R.id.loading_function_templates_progressbar_layout).setVisibility(View.GONE);
            this.recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(this.requireActivity()));
            this.recyclerView.setHasFixedSize(true);
            this.functionTemplates = this.messageResponse.getFunctionTemplatesImagesDataUris();
            this.items = new ArrayList<>();
            for (int i = 0; i < this.functionTemplates.size(); i++) {
                this.items.add(new FunctionTemplateItem(AppUtils.concat("FUNCTION_TEMPLATES_ITEM_", i), this.functionTemplates.get(i), this.autocompletion, i, this));
            }
            this.adapter = new FlexibleAdapter<>(this.items);
            this.adapter.addListener(NoOpListener.INSTANCE);
            this.recyclerView.setAdapter(this.adapter);
        }
    }


    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        onCreate(bundle);
        setHasOptionsMenu(true);
        // rootView is kept because onActivityCreated and populateTemplates look views up in it, so
        // onCreateView must run before either of them.
        this.rootView = layoutInflater.inflate(R.layout.frag_function_templates_recycler_view, viewGroup, false);
        return this.rootView;
    }
}
