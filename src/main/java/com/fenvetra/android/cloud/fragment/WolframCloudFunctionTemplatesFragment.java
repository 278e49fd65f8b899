/*
 * Lists the template images for one autocompletion in a RecyclerView, and shows a progress bar
 * until they arrive. On a fresh start the fragment asks the host WolframCloudFileWebViewActivity
 * for templates, using the autocompletion set through setAutocompletion. The host later passes the
 * response to setNotebookMessageResponseAndHideProgressBarLayoutAndShowsFunctionTemplatesImages,
 * which hides the progress bar and builds one item for each image data URI. When the fragment is
 * recreated, the response and the autocompletion come back from the saved state, and the list is
 * rebuilt without a new request. The action bar title is always set to the autocompletion.
 */
package com.fenvetra.android.cloud.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.data.NotebookMessageResponse;
import com.fenvetra.android.cloud.model.FunctionTemplateItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------------------
//This class is for the Wolfram Cloud Function Templates fragment.
//----------------------------------------------------------------------

public class WolframCloudFunctionTemplatesFragment extends Fragment {
    /**
     * Prefix for the item ids. The index is added to it, so the ids read
     * FUNCTION_TEMPLATES_ITEM_0, FUNCTION_TEMPLATES_ITEM_1 and so on.
     */
    private final static String FUNCTION_TEMPLATES_ITEM = "FUNCTION_TEMPLATES_ITEM_";
    private final static String STATE_NOTEBOOK_MESSAGE_RESPONSE = "notebook_message_response";
    private static final String STATE_AUTOCOMPLETION = "autocompletion";

    //---------------------------------------------------------------------
    //The view of this fragment.
    //---------------------------------------------------------------------
    private View mWolframCloudFunctionTemplatesFragmentView;

    //---------------------------------------------------------------------
    //Variables
    //---------------------------------------------------------------------
    private String mAutocompletion;
    /**
     * Set by the host or restored from the saved state. It stays null until the templates arrive.
     */
    private NotebookMessageResponse mNotebookMessageResponse;
    private List<String> mFunctionTemplatesImagesDataUris;
    /**
     * Rebuilt from the response on every call to getItemsForFunctionTemplates.
     */
    private List<IFlexible> mFunctionTemplatesItems;

    //---------------------------------------------------------------------
    //Views for the cloud function templates fragment.
    //---------------------------------------------------------------------
    private RecyclerView mFunctionTemplatesRecyclerView;

    //---------------------------------------------------------------------
    //The cloud file web view activity.
    //---------------------------------------------------------------------
    private WolframCloudFileWebViewActivity mWolframCloudFileWebViewActivity;

    //---------------------------------------------------------------------
    //Declare the wolfram cloud application variable.
    //---------------------------------------------------------------------
    private WolframCloudApplication mWolframCloudApplication;
    /**
     * A new adapter is created each time a non-empty response is shown.
     */
    private FlexibleAdapter<IFlexible> mFunctionTemplatesRecyclerViewAdapter;

    //Public no arg constructor.
    public WolframCloudFunctionTemplatesFragment() {
        // Required empty public constructor
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    }

    //---------------------------------------------------------------------
    //Override methods for the cloud function templates fragment.
    //---------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the options menu of the host activity.
        setHasOptionsMenu(true);

        // The view is not attached to the container here, because the fragment manager adds it
        // itself.
        mWolframCloudFunctionTemplatesFragmentView = inflater.inflate(R.layout.frag_function_templates_recycler_view, container, false);
        return mWolframCloudFunctionTemplatesFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The layout is set up at this point because it needs both the inflated view and the host
        // activity.
        initializeLayout(savedInstanceState);
    }

    /**
     * On a fresh start, call this before onActivityCreated, because both the template request and
     * the title read the value at that point.
     */
    public void setAutocompletion(String autocompletion) {
        mAutocompletion = autocompletion;
    }

    /**
     * Entry point for the host once the template response arrives.
     */
    public void setNotebookMessageResponseAndHideProgressBarLayoutAndShowsFunctionTemplatesImages(NotebookMessageResponse notebookMessageResponse){
        mNotebookMessageResponse = notebookMessageResponse;
        setHideProgressBarLayoutAndShowsFunctionTemplatesImages();
    }

    private void setHideProgressBarLayoutAndShowsFunctionTemplatesImages() {
        // A null response, a null list or an empty list leaves the progress bar showing and
        // installs no adapter.
        if(mNotebookMessageResponse != null
                 && mNotebookMessageResponse.getFunctionTemplateImagesDataUris() != null
                 && !mNotebookMessageResponse.getFunctionTemplateImagesDataUris().isEmpty()){
            mWolframCloudFunctionTemplatesFragmentView.findViewById(R.id.loading_function_templates_progressbar_layout).setVisibility(View.GONE);
            // Every call installs a fresh layout manager and adapter, so a later response replaces
            // the earlier list.
            mFunctionTemplatesRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
            mFunctionTemplatesRecyclerView.setHasFixedSize(true);
            getItemsForFunctionTemplates();
            mFunctionTemplatesRecyclerViewAdapter = new FlexibleAdapter<>(mFunctionTemplatesItems);
            // Set the click listener for the adapter.
            mFunctionTemplatesRecyclerViewAdapter.addListener((FlexibleAdapter.OnItemClickListener)(view, position) ->
                    //Return false to not enable action mode.
                    false);
            // Item clicks return false, so action mode never starts. Any click handling is left to
            // the items.
            mFunctionTemplatesRecyclerView.setAdapter(mFunctionTemplatesRecyclerViewAdapter);
        }
    }

    private void initializeLayout(Bundle savedInstanceState) {
        // Get the hosting cloud file web view activity.
        mWolframCloudFileWebViewActivity = (WolframCloudFileWebViewActivity) getActivity();
        // Runs before the restore below, because showing restored templates needs
        // mFunctionTemplatesRecyclerView, which is looked up there.
        populateForFunctionTemplatesWithRecyclerView(savedInstanceState);
        // retrieve savedInstanceState and check if we saved any notebook message response.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_AUTOCOMPLETION)) {
                // A saved value overrides any value passed to setAutocompletion before the
                // fragment was recreated.
                mAutocompletion = savedInstanceState.getString(STATE_AUTOCOMPLETION);
            }
            if (savedInstanceState.containsKey(STATE_NOTEBOOK_MESSAGE_RESPONSE)) {
                mNotebookMessageResponse = (NotebookMessageResponse) savedInstanceState.getSerializable(STATE_NOTEBOOK_MESSAGE_RESPONSE);
                // Restored templates are shown at once, with no new request to the host.
                setHideProgressBarLayoutAndShowsFunctionTemplatesImages();
            }
        }
        // The title is null if no autocompletion was ever set or saved.
        mWolframCloudFileWebViewActivity.setTitleActionBar(mAutocompletion);
    }

    //-----------------------------------------------------------------------------------------
    //This method gets the recycler view and, on a fresh start, requests the function templates.
    //-----------------------------------------------------------------------------------------
    private void populateForFunctionTemplatesWithRecyclerView(Bundle savedInstanceState) {
        mFunctionTemplatesRecyclerView = mWolframCloudFunctionTemplatesFragmentView.findViewById(R.id.function_templates_recycler_view);
        // The request is made only on a fresh start. After recreation the data comes from the
        // saved state.
        if(savedInstanceState == null){
            //get autocompletion template images
            mWolframCloudFileWebViewActivity.getFunctionTemplates(mAutocompletion);
        }
    }

    /**
     * With three data URIs, this builds items with ids ending in 0, 1 and 2. Each item carries its
     * URI, the autocompletion, its index and this fragment.
     */
    private void getItemsForFunctionTemplates() {
        mFunctionTemplatesImagesDataUris = mNotebookMessageResponse.getFunctionTemplateImagesDataUris();
        mFunctionTemplatesItems = new ArrayList<>();

        for (int i = 0; i < mFunctionTemplatesImagesDataUris.size(); i++) {
            mFunctionTemplatesItems.add(new FunctionTemplateItem(FUNCTION_TEMPLATES_ITEM + i,
                    mFunctionTemplatesImagesDataUris.get(i), mAutocompletion, i, this));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null values are saved, so the containsKey checks in initializeLayout also skip
        // values that were never set.
        if (mNotebookMessageResponse != null) {
            outState.putSerializable(STATE_NOTEBOOK_MESSAGE_RESPONSE, mNotebookMessageResponse);
        }
        if (mAutocompletion != null) {
            outState.putString(STATE_AUTOCOMPLETION, mAutocompletion);
        }

        // The base class saves its own state after the two extra entries are stored.
        super.onSaveInstanceState(outState);
    }
}
