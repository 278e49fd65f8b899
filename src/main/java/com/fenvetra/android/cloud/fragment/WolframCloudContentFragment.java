/*
 * Shows one listing of cloud files as a multi-column grid or a single-column list. It loads the
 * listing through the activity's evaluate task and turns each JSON response into CloudFile items.
 * A load starts from setUrlStartEvaluateTask, onActivityCreated or onRefresh and runs through
 * startEvaluateTaskPostExecute to onEvaluatePostExecute. That method builds mCloudFilesList, sorts
 * it by the spinner choice, hands it to GridContentAdapter and may push a CloudFilesListTitle onto
 * the activity's cloudFilesListTitleList stack. Three navigation-drawer sections skip the network
 * and feed fixed JSON listings into the same path. Search text filters the adapter, and the query,
 * URL list, title and layout mode are carried across recreation in the saved-state bundle.
 */
package com.fenvetra.android.cloud.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvetra.android.cloud.JsonUtil;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.adapter.GridContentAdapter;
import com.fenvetra.android.cloud.adapter.SortViewDropDownSpinnerAdapter;
import com.fenvetra.android.cloud.connection.WolframCloudConnectionOkHttp;
import com.fenvetra.android.cloud.data.CloudContentState;
import com.fenvetra.android.cloud.data.CloudFile;
import com.fenvetra.android.cloud.data.CloudFilesListTitle;
import com.fenvetra.android.cloud.interfaces.WolframCloudInterface;
import com.fenvetra.android.cloud.view.CustomGridView;
import com.fenvetra.android.cloud.view.GeneralSwipeRefreshLayout;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WolframCloudContentFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, WolframCloudInterface, SearchView.OnQueryTextListener {

    /**
     * Spinner position used as a default sort; 1 is the same position as SORT_BY_NAME_MENU_ID.
     */
    public static int DEFAULT_SORT_OPTION = 1;
    /**
     * Set by the callers of deleteCloudFile and renameCloudFileAndSortFiles; the code shown here
     * only stores it.
     */
    public boolean hasSearchQuery;
    /**
     * True for the multi-column grid, false for the single-column list. It is written by
     * setGridListViewButtonsStates and onActivityCreated, and saved in onSaveInstanceState.
     */
    public boolean isGridView;
    private View mCloudContentFragmentView;
    private View mSortBarQuickReturnView;
    private Spinner mSortDropDownView;
    private CustomGridView mGridContentView;
    private GridContentAdapter mGridContentAdapter;
    private View mLoadingContentProgressBarLayout;
    private ProgressBar mLoadingContentProgressBarView;
    private ImageView mEmptyNotebookView;
    private TextView mLoadingContentView;
    /**
     * The list the adapter currently shows, as returned by GridContentAdapter.setCloudFilesList.
     * Sorting and deletion change it in place, so after each edit the activity's top
     * CloudFilesListTitle entry is pointed at it again.
     */
    private List<CloudFile> mCloudFilesList;
    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    /**
     * Last search text taken by onQueryTextChange or setSearchQuery, lowercased when typed. It is
     * cleared to an empty string when the search item collapses, and reapplied after a refresh or
     * a recreation.
     */
    private String mSearchQuery;
    private GeneralSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * URL list of the current request, always held as a fresh copy of the caller's list.
     * onEvaluatePostExecute drops any result whose URL list differs from it, so only the latest
     * request updates the view. For the fixed drawer sections it holds one JSON listing string
     * instead of URLs.
     */
    private List<String> mUrlList;
    /**
     * True from a saved-state restore until the first successful load. While it is set, the search
     * query is reapplied after content arrives instead of in configureSearchView.
     */
    private boolean mIsConfigurationChanged;
    /**
     * Measured width of one grid item, cached by horizontallyCenterGridContentView; 0 means not
     * yet measured.
     */
    private int gridViewItemWidth = 0;
    private int gridViewItemHeight = 0;
    /**
     * True from onRefresh until the refreshed results are handled or the refresh is abandoned. It
     * suppresses the full-screen progress view and changes how the title stack is updated.
     */
    private boolean mSwipeRefresh;
    /**
     * Navigation drawer position; only 2, 3 and 5 select a fixed listing in
     * startEvaluateTaskPostExecute.
     */
    private int mPosition;
    /**
     * When false, the next onQueryTextChange call is ignored and the flag is set back to true.
     * collapseSearchView clears it so the text change that follows collapsing is not applied as a
     * search.
     */
    private boolean mShouldCallOnQueryTextChange;
    private ImageView mGridViewButton;
    private ImageView mListViewButton;
    private View mListViewCloudContentHeaderView;
    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    private Activity mActivity;
    /**
     * Fixed directory listings in the same JSON shape as a server response. Each one is placed in
     * mUrlList as if it were a URL and also passed as the response, so JsonUtil parses it like
     * fetched content. isAllFilesOrDeploymentsOrResourcesControllersNavigationDrawerUrl recognises
     * them by exact string equality.
     */
    private static final String ALL_FILES_NAVIGATION_DRAWER_JSON = "{\"directoryListing\":[{\"name\":\"Home\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"path\":\"/app/cloud-storage/json/fileListing/user\"},{\"name\":\"Unnamed Cloud Objects\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"path\":\"/app/objects?path=&format=json\"},{\"name\":\"Shared with You\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"path\":\"/app/cloud-storage/json/share/list/incoming\"}]}";
    private static final String DEPLOYMENTS_NAVIGATION_DRAWER_JSON = "{\"directoryListing\":[{\"name\":\"Instant APIs\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"path\":\"/app/objects?category=api&format=json\"},{\"name\":\"Instant Web Computations\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"path\":\"/app/objects?category=webcomputation&format=json\"},{\"name\":\"Instant Web Forms\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"path\":\"/app/objects?type=application/vnd.wolfram.expression.form&format=json\"},{\"name\":\"Published Pages\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"path\":\"/objects/deployments\"},{\"name\":\"Scheduled Tasks\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"path\":\"/app/tasks/\"},{\"name\":\"Automated Reports\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"path\":\"/app/dsp/reports/\"}]}";
    private static final String RESOURCES_CONROLLERS_NAVIGATION_DRAWER_JSON = "{\"directoryListing\":[{\"name\":\"Report Templates\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"path\":\"/app/cloud-storage/json/fileListing/templates/\"},{\"name\":\"Scheduled Tasks\",\"type\":\"dir\",\"mimeType\":\"inode/x-wolfram-cloud-app-link\",\"path\":\"/app/tasks/\"}]}";
    /**
     * Bundle keys for onSaveInstanceState. onActivityCreated reads all but STATE_SORT_TYPE; the
     * sort shown after a load comes from the application's stored sort type.
     */
    private static final String STATE_SORT_TYPE = "SORT_TYPE";
    private static final String STATE_TITLE_ACTION_BAR = "TITLE_ACTION_BAR";
    private static final String STATE_URL_LIST = "URL_LIST";
    private static final String STATE_QUERY = "QUERY";
    private static final String STATE_IS_GRID_VIEW = "IS_GRID_VIEW";
    /**
     * Spinner positions; they must match the order of the sort_view_dropdown_choices array,
     * because getSortType and sortCloudFiles both switch on them.
     */
    private static final int SORT_BY_DATE_MENU_ID = 0;
    private static final int SORT_BY_NAME_MENU_ID = 1;
    private static final int SORT_BY_AUTHOR_MENU_ID = 2;
    private static final int SORT_BY_KIND_MENU_ID = 3;
    /**
     * Column caps, applied only on tablets by horizontallyCenterGridContentView.
     */
    private static final int GRID_VIEW_MAX_COLUMNS_PORTRAIT = 8;
    private static final int GRID_VIEW_MAX_COLUMNS_LANDSCAPE = 12;
    /**
     * When true, onEvaluatePostExecute takes the session-expiry path for any response other than a
     * single empty one. A successful connect sets it back to false.
     */
    private boolean mDebugServerSessionExpired = false;
    /**
     * Limits the session-expired reply to one reconnect between resumes; onResume clears it.
     */
    private boolean mIsServerSessionExpiryHandled;

    /**
     * Reconnects with the username and password held by the application singleton; the Activity
     * overload does the same for callers that have no fragment.
     */
    public static void handleServerSessionExpiry(Fragment fragment) {

        WolframCloudLoginFragment.startWolframCloudConnectTask(fragment, WolframCloudApplication.getWolframCloudApplication().getUsername(), WolframCloudApplication.getWolframCloudApplication().getPassword());
    }

    public static void handleServerSessionExpiry(Activity activity) {

        WolframCloudLoginFragment.startWolframCloudConnectTask(activity, WolframCloudApplication.getWolframCloudApplication().getUsername(), WolframCloudApplication.getWolframCloudApplication().getPassword());
    }

    /**
     * Parses the text form that Date.toString produces: day of week, month, day, time, zone and
     * year, read with US English names. It returns null for null input or for text that does not
     * match, after printing the stack trace. A new formatter is built on each call.
     */
    public static Date parseDate(String strDate) {

        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        Date date = null;
        if (strDate != null) {
            try {
                date = simpleDateFormat.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Stores the connection on the application singleton first, so the null check in
     * onConnectPostExecute sees a connection from then on. It then asks the activity to fetch
     * account info.
     */
    private static void setWolframCloudConnectionOkHttpAndStartWolframCloudAccountInfoTask(WolframCloudConnectionOkHttp wolframCloudConnectionOkHttp, WolframCloudContentActivity wolframCloudContentActivity) {

            WolframCloudApplication.getWolframCloudApplication().setWolframCloudConnectionOkHttp(wolframCloudConnectionOkHttp);

            wolframCloudContentActivity.startWolframCloudAccountInfoTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated root is kept because onActivityCreated and onViewCreated look up their
        // views from it rather than from getView.
        mCloudContentFragmentView = inflater.inflate(R.layout.cloud_content_frag, container, false);
        return mCloudContentFragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Registers for options-menu callbacks; configureSearchView expects a menu that contains
        // action_search.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Keeps the activity when attached to one; onActivityCreated overwrites it with
        // getActivity anyway.
        if (context != null) {

            if (context instanceof Activity) {

                this.mActivity = (Activity) context;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();

        // These lookups assume onCreateView has run. The grid and list buttons, the spinner and
        // the grid view are dereferenced without null checks, so the layout must contain them.
        mLoadingContentProgressBarLayout = mCloudContentFragmentView.findViewById(R.id.loading_content_progressbar_layout);
        mLoadingContentProgressBarView = (ProgressBar) mCloudContentFragmentView.findViewById(R.id.loading_content_progressbar_view);
        mEmptyNotebookView = (ImageView) mCloudContentFragmentView.findViewById(R.id.empty_notebook_view);
        mLoadingContentView = (TextView) mCloudContentFragmentView.findViewById(R.id.loading_content_view);
        mSortBarQuickReturnView = mCloudContentFragmentView.findViewById(R.id.sort_grid_list_bar_quick_return_view);

        mListViewCloudContentHeaderView = mCloudContentFragmentView.findViewById(R.id.list_view_cloud_content_header_view);
        if (mListViewCloudContentHeaderView != null) {
            mListViewCloudContentHeaderView.setVisibility(View.GONE);
        }

        mGridViewButton = (ImageView) mCloudContentFragmentView.findViewById(R.id.grid_view_button);
        // Switch to grid. The grid button is disabled and, on tablets, the list header is hidden.
        // The adapter then recalculates its icon dimensions and redraws before setGridViewParams
        // applies columns and centering. Nothing happens before an adapter exists.
        mGridViewButton.setOnClickListener(v -> mActivity.runOnUiThread(() -> {

            if (getGridContentAdapter() != null) {

                setGridListViewButtonsStates(false);

                if (mListViewCloudContentHeaderView != null) {

                    if (WolframCloudApplication.getWolframCloudApplication().getResources().getBoolean(R.bool.istablet)) {

                        mListViewCloudContentHeaderView.setVisibility(View.GONE);
                    }
                }

                mGridContentAdapter.calculateDefaultIconDimensions();
                mGridContentAdapter.notifyDataSetChanged();

                setGridViewParams();
            }
        }));

        mListViewButton = (ImageView) mCloudContentFragmentView.findViewById(R.id.list_view_button);
        // Switch to list. This mirrors the grid button, except that the single-column params are
        // set before the adapter recalculates its icon dimensions, and on tablets the column
        // header becomes visible.
        mListViewButton.setOnClickListener(v -> mActivity.runOnUiThread(() -> {

            if (getGridContentAdapter() != null) {

                setGridListViewButtonsStates(true);

                if (mListViewCloudContentHeaderView != null) {

                    if (WolframCloudApplication.getWolframCloudApplication().getResources().getBoolean(R.bool.istablet)) {

                        mListViewCloudContentHeaderView.setVisibility(View.VISIBLE);
                    }
                }

                setListViewParams();

                mGridContentAdapter.calculateDefaultIconDimensions();
                mGridContentAdapter.notifyDataSetChanged();
            }
        }));

        mSortDropDownView = (Spinner) mCloudContentFragmentView.findViewById(R.id.sort_view_dropdown);

        // Tints the spinner's background drawable with the arrow color; SRC_ATOP keeps the
        // drawable's shape and replaces only its color.
        mSortDropDownView.getBackground().setColorFilter(ContextCompat.getColor(mActivity, R.color.sort_grid_list_bar_sort_view_dropdown_downwardArrowColor), PorterDuff.Mode.SRC_ATOP);

        String[] sortViewDropDownChoicesStringArray = mActivity.getResources().getStringArray(R.array.sort_view_dropdown_choices);

        mSortDropDownView.setAdapter(new SortViewDropDownSpinnerAdapter(mActivity, R.layout.sort_view_dropdown_spinner_item, R.id.spinner_item_label, sortViewDropDownChoicesStringArray));

        mSortDropDownView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Re-sorts by the chosen position. This also runs for the spinner's initial and
                // programmatic selections, and does nothing while mCloudFilesList is still null.
                sortCloudFilesUpdateAdapter(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mGridContentView = (CustomGridView) mCloudContentFragmentView.findViewById(R.id.grid_list_content_view);
        mGridContentView.setFragment(this);
        mGridContentView.setOnItemClickListener((parent, view, position, id) -> {

            // The host activity must implement OnGridViewItemClickListener or the cast fails.
            // Positions at or past the list size are ignored, so only real files are reported,
            // each with the adapter's view type for its position.
            int type = mGridContentAdapter.returnViewType(position);

            if (position < mCloudFilesList.size()) {

                ((OnGridViewItemClickListener) mActivity).OnGridViewItemClicked(mCloudFilesList.get(position), type);
            }
        });

        // Recreation path: the title and URL list are restored and the reload starts at once. The
        // query and the layout mode are restored afterwards, and the query is only applied once
        // the reload has finished.
        if (savedInstanceState != null) {

            mIsConfigurationChanged = true;

            ((WolframCloudContentActivity) mActivity).setTitleActionBar(savedInstanceState.getString(STATE_TITLE_ACTION_BAR));
            mUrlList = (ArrayList<String>) savedInstanceState.getSerializable(STATE_URL_LIST);

            startWolframCloudEvaluateTaskFromFragmentAndDismissesServerErrorDialogFragment();

            mSearchQuery = savedInstanceState.getString(STATE_QUERY);

            isGridView = savedInstanceState.getBoolean(STATE_IS_GRID_VIEW);

        } else {
            // Fresh start: grid is the default, and the load uses whatever setUrlStartEvaluateTask
            // stored before attachment, so mUrlList must be non-null here.
            isGridView = true;

            startEvaluateTaskPostExecute();
        }

        // Passing !isGridView disables the button for the mode already shown; the call also writes
        // the same value back into isGridView.
        setGridListViewButtonsStates(!isGridView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = (GeneralSwipeRefreshLayout) mCloudContentFragmentView.findViewById(R.id.swr_layout_cloud_content_frag);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Returning true tells the refresh layout that the grid can still scroll up, so a downward
        // pull scrolls the grid instead of refreshing. That holds when the first visible item is
        // past position 0, when no child is laid out yet, or when the top child is partly scrolled
        // off (top below 0). An empty or missing adapter always allows a refresh.
        mSwipeRefreshLayout.setOnChildScrollUpListener(() -> {

            if (mGridContentAdapter != null && mGridContentAdapter.getCount() != 0) {

                if (mGridContentView.getFirstVisiblePosition() > 0 || mGridContentView.getChildAt(0) == null || mGridContentView.getChildAt(0).getTop() < 0) {

                    return true;
                } else {

                    return false;
                }
            } else {

                return false;
            }
        });

        // The app's own color comes first, followed by three platform colors, in the refresh
        // indicator's color cycle.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipeToRefreshLayout_color, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    //This is called to retrieve per-instance state from an activity before being killed so that the state can be restored in onActivityCreated()
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (mUrlList != null) {

            outState.putSerializable(STATE_URL_LIST, (Serializable) mUrlList);
        }

        // While the search view is open, its live text is saved. Otherwise the query stored on the
        // top title entry is saved, which onMenuItemActionCollapse wrote when search closed.
        // Nothing is saved for an empty title stack.
        if (mSearchView != null && !mSearchView.isIconified()) {

            outState.putString(STATE_QUERY, mSearchView.getQuery().toString());
        } else {

            List<CloudFilesListTitle> cloudFilesListTitleList = ((WolframCloudContentActivity) mActivity).cloudFilesListTitleList;
            if (cloudFilesListTitleList != null) {

                if (cloudFilesListTitleList.size() >= 1) {

                    CloudFilesListTitle searchQueryCloudFilesListTitle = cloudFilesListTitleList.get(cloudFilesListTitleList.size() - 1);

                    if (searchQueryCloudFilesListTitle != null) {

                        outState.putString(STATE_QUERY, searchQueryCloudFilesListTitle.searchQuery);
                    }
                }
            }
        }

        if (mActivity != null && mActivity.getTitle() != null) {

            outState.putString(STATE_TITLE_ACTION_BAR, mActivity.getTitle().toString());
        }

        // getSortType yields -1 when the spinner has no selection.
        outState.putBoolean(STATE_IS_GRID_VIEW, isGridView);

        outState.putInt(STATE_SORT_TYPE, getSortType());
    }

    //Horizontally center grid content view on configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Only grid mode needs recentering, because the screen width, and with it the column count
        // and side padding, changes; list mode uses one full-width column.
        if (isGridView) {
            horizontallyCenterGridContentView();
        }
    }

    @Override
    public void onResume() {

        // Clearing the flag before super lets a session-expired reply trigger a fresh reconnect
        // after each resume.
        mIsServerSessionExpiryHandled = false;
        super.onResume();
    }

    //Configure search menu item search view
    public void configureSearchView(Menu menu) {

        //Get search menu item
        mSearchMenuItem = menu.findItem(R.id.action_search);

        //Get action view search view from menu item
        mSearchView = (SearchView) mSearchMenuItem.getActionView();

        // This fragment handles both text changes and submit; submit does no extra work.
        mSearchView.setOnQueryTextListener(this);

        //Hide submit button
        mSearchView.setSubmitButtonEnabled(false);
        //Start icon view
        mSearchView.setIconifiedByDefault(true);
        // Armed so that typing filters right away.
        mShouldCallOnQueryTextChange = true;

        mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            // Called when the action bar search item is collapsed.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // The query is written to the top title entry before mSearchQuery is cleared, so
                // onSaveInstanceState still sees what was searched.
                updateSearchQueryInCloudFilesListTitleList(mSearchQuery);

                //Prevents activating search query after rotating and closing search view
                mSearchQuery = "";
                // Returning true lets the collapse proceed.
                return true;
            }

            // Called when the action bar search item is expanded.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                return true;
            }
        });

        //After a configuration change the search query is restored once the content has been loaded instead
        if (!mIsConfigurationChanged) {

            // On first creation any pending query is applied now. After recreation,
            // onEvaluatePostExecute applies it once content exists, because filtering needs the
            // adapter.
            setSearchQuery(mSearchQuery);
        }
    }

    public void setSearchQuery(String searchQuery) {

        // Null or empty queries are ignored, and so is any call made before configureSearchView
        // has set mSearchView.
        if (searchQuery != null && mSearchView != null) {

            if (!searchQuery.equals("")) {

                // The action view is expanded before the text is set. setQuery with submit true
                // also fires onQueryTextChange, which runs the adapter filter.
                mSearchView.setIconified(false);
                mSearchMenuItem.expandActionView();

                //Set search query in order to hide cloud objects, etc. according to the search query
                mSearchView.setQuery(searchQuery, true);

                mSearchQuery = searchQuery;
            }
        }
    }

    public void collapseSearchView() {

        if (mSearchMenuItem != null) {

            //Prevents performing the stored search after collapseActionView is called below
            mShouldCallOnQueryTextChange = false;

            // Fires onMenuItemActionCollapse, which stores and then clears mSearchQuery.
            mSearchMenuItem.collapseActionView();
        }
    }

    @Override
    public boolean onQueryTextChange(String searchQuery) {

        // Lowercased with the default locale, so mSearchQuery always holds the lowercased form.
        searchQuery = searchQuery.toLowerCase();

        // Without an adapter there is nothing to filter. The else branch also re-arms the flag, so
        // after collapseSearchView only the next change is skipped.
        if (mGridContentAdapter != null && mShouldCallOnQueryTextChange == true) {

            mSearchQuery = searchQuery;
            if (TextUtils.isEmpty(searchQuery)) {

                // Cleared text still goes through the adapter filter, with an empty constraint,
                // rather than through updateSearchResults.
                mGridContentAdapter.getFilter().filter("");
            } else {

                updateSearchResults(searchQuery);
            }
        } else {
            mShouldCallOnQueryTextChange = true;
        }

        return true;
    }

    private void updateSearchResults(String searchQuery) {

        //When user changed the Text
        getGridContentAdapter().getFilter().filter(searchQuery);
    }

    /**
     * Writes the query to the last CloudFilesListTitle in the activity's stack. It does nothing
     * for a detached fragment, an empty stack, a null entry or a null query.
     */
    private void updateSearchQueryInCloudFilesListTitleList(String newSearchQuery) {

        if (mActivity != null) {

            List<CloudFilesListTitle> cloudFilesListTitleList = ((WolframCloudContentActivity) mActivity).cloudFilesListTitleList;
            if (cloudFilesListTitleList != null) {

                if (cloudFilesListTitleList.size() >= 1) {

                    CloudFilesListTitle searchQueryCloudFilesListTitle = cloudFilesListTitleList.get(cloudFilesListTitleList.size() - 1);

                    if (searchQueryCloudFilesListTitle != null) {

                        if (newSearchQuery != null) {

                            searchQueryCloudFilesListTitle.searchQuery = newSearchQuery;
                        }
                    }
                }
            }
        }
    }

    //At this point, we already have search results
    @Override
    public boolean onQueryTextSubmit(String searchQuery) {

        // Filtering already happened in onQueryTextChange; returning false lets SearchView carry
        // out its default submit handling.
        return false;
    }

    private void setGridListViewButtonsStates(boolean isGridViewButtonEnabled) {

        // The argument names which button stays clickable. True means list mode is shown, so only
        // the grid button is enabled and isGridView becomes false.
        isGridView = !isGridViewButtonEnabled;

        mGridViewButton.setEnabled(isGridViewButtonEnabled);
        mListViewButton.setEnabled(!isGridViewButtonEnabled);
    }

    public void showLoadingContentProgressBarLayout() {

        // Each view is null-checked, so this also works before onActivityCreated has looked the
        // views up.
        hideGridView();
        if (mLoadingContentProgressBarLayout != null) {

            mLoadingContentProgressBarLayout.setVisibility(View.VISIBLE);
        }
        if (mLoadingContentProgressBarView != null) {

            mLoadingContentProgressBarView.setVisibility(View.VISIBLE);
        }
        if (mLoadingContentView != null) {

            mLoadingContentView.setText(mWolframCloudApplication.getString(R.string.loading_content));
        }
        if (mEmptyNotebookView != null) {

            mEmptyNotebookView.setVisibility(View.GONE);
        }
    }

    private void showLoadingContentView(String string) {

        // Reuses the progress layout as a message area: the spinner is hidden and only the text
        // shows. The empty-folder image appears only when the message contains the phrase checked
        // below; other messages leave the image as it was.
        mLoadingContentProgressBarLayout.setVisibility(View.VISIBLE);
        mLoadingContentProgressBarView.setVisibility(View.GONE);
        mLoadingContentView.setText(string);

        if (string.contains("There are no")) {

            mEmptyNotebookView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingContentProgressBarLayout() {

        // Unlike the show method, this assumes the layout has already been looked up.
        mLoadingContentProgressBarLayout.setVisibility(View.GONE);
    }

    public void showGridView(List<CloudFile> cloudFilesList, List<String> urlList) {

        //Copy so the caller's url list isn't modified
        mUrlList = new ArrayList<>(urlList);
        mGridContentView.setVisibility(View.VISIBLE);
        // The first call creates the adapter and applies the current layout mode. Later calls only
        // swap the data through updateAdapter and keep the column settings. mCloudFilesList
        // becomes the list returned by setCloudFilesList, not necessarily the argument.
        if (mGridContentAdapter == null) {

            mGridContentAdapter = new GridContentAdapter(mActivity, this);
            mCloudFilesList = mGridContentAdapter.setCloudFilesList(cloudFilesList);
            mGridContentView.setAdapter(mGridContentAdapter);

            if (isGridView) {

                setGridViewParams();
            } else {

                setListViewParams();
            }
        } else {

            updateAdapter(cloudFilesList, urlList);
        }
    }

    private void hideGridView() {

        if (mGridContentView != null) {

            mGridContentView.setVisibility(View.GONE);
        }
    }

    private void setListViewParams() {

        // List mode: one column with top and bottom padding only, zero side margins and a white
        // background. The margin change relies on the grid's parent being a FrameLayout.
        mGridContentView.setNumColumns(1);

        mGridContentView.setPadding(0, mActivity.getResources().getDimensionPixelSize(R.dimen.cloud_content_frag_grid_list_content_view_paddingTop), 0, mActivity.getResources().getDimensionPixelSize(R.dimen.cloud_content_frag_grid_list_content_view_paddingBottom));

        mGridContentView.setVerticalSpacing((int) mWolframCloudApplication.getResources().getDimension(R.dimen.cloud_content_frag_list_content_view_verticalSpacing));

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mGridContentView.getLayoutParams();
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;

        mGridContentView.setBackgroundColor(Color.WHITE);
    }

    private void setGridViewParams() {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mGridContentView.getLayoutParams();
        // Grid mode restores the side margins that setListViewParams removed, before choosing
        // columns.
        layoutParams.leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.cloud_content_frag_grid_list_content_view_layoutmarginStart);
        layoutParams.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.cloud_content_frag_grid_list_content_view_layoutmarginEnd);

        mGridContentView.setNumColumns(GridView.AUTO_FIT);

        // Centering measures the adapter's first item, so it is skipped for an empty list;
        // mCloudFilesList must be non-null here.
        if (mCloudFilesList.size() != 0) {
            //Horizontally center grid content view after its initialization
            horizontallyCenterGridContentView();
        }

        mGridContentView.setVerticalSpacing((int) mWolframCloudApplication.getResources().getDimension(R.dimen.cloud_content_frag_grid_content_view_verticalSpacing));

        mGridContentView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void horizontallyCenterGridContentView() {

        // Uses the full display width, not the grid's own width, so the layout margins are not
        // subtracted.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The first item is measured once with unspecified size constraints (measure(0, 0)) and
        // then cached; later calls, including after rotation, reuse the cached width.
        if (gridViewItemWidth == 0 && getGridContentAdapter() != null) {

            View item = getGridContentAdapter().getView(0, null, mGridContentView);
            item.measure(0, 0);
            gridViewItemWidth = item.getMeasuredWidth();
            gridViewItemHeight = item.getMeasuredHeight();
        }
        int sizePx = gridViewItemWidth;
        int spacingPx = mActivity.getResources().getDimensionPixelSize(R.dimen.cloud_content_frag_grid_list_content_view_horizontalSpacing);

        Rect selectorPadding = new Rect();
        mGridContentView.getSelector().getPadding(selectorPadding);
        int selectorPaddingHorizontal = selectorPadding.left + selectorPadding.right;

        // Columns that fit: n items and n-1 gaps need n*size + (n-1)*spacing plus selector
        // padding, so n = floor((width - padding + spacing) / (size + spacing)). Example: width
        // 1080, padding 0, item 200 and spacing 16 give floor(1096 / 216) = 5.
        int numColumns = (int) Math.floor(

                1.0F * (displayMetrics.widthPixels
                        - selectorPaddingHorizontal
                        + spacingPx)
                        / (sizePx + spacingPx));

        // Width of the items only; gaps and padding are added after the tablet adjustment.
        int totalWidth = numColumns * sizePx;

        boolean isPortrait = mWolframCloudApplication.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        int maxColumns;
        if (isPortrait) {

            maxColumns = Math.min(numColumns, GRID_VIEW_MAX_COLUMNS_PORTRAIT);
        } else {

            maxColumns = Math.min(numColumns, GRID_VIEW_MAX_COLUMNS_LANDSCAPE);
        }

        //On tablets, limit the number of columns and widen them to fill the same content width
        if (mWolframCloudApplication.isTablet() && numColumns > maxColumns) {

            // Example: a tablet 2560 wide in landscape, with 150-pixel items and spacing 16, fits
            // 15 columns and totalWidth 2250. The cap of 12 applies, and each column widens to
            // 2250 / 12 = 187 by integer division. totalWidth stays 2250, and the spacing switches
            // to the tablet dimension for the sum below.
            numColumns = maxColumns;

            sizePx = totalWidth / maxColumns;

            mGridContentView.setColumnWidth(sizePx);

            spacingPx = mActivity.getResources().getDimensionPixelSize(R.dimen.cloud_content_frag_grid_list_content_view_horizontalSpacingLandscapeTablets);
        }

        // Continuing the phone example: 1000 + 4 * 16 + 0 = 1064, which leaves a spare of 16.
        totalWidth = totalWidth + ((numColumns - 1) * spacingPx) + selectorPaddingHorizontal;

        int spare = displayMetrics.widthPixels - totalWidth;

        mGridContentView.setNumColumns(numColumns);

        // Top and bottom padding come from the pull-to-refresh padding dimension. The final call
        // sets both sides to spare / 2, which is 8 each in the example; an odd spare loses one
        // pixel.
        final int DUMMY_PROGRESS_BAR_HEIGHT = (int) mWolframCloudApplication.getResources().getDimension(R.dimen.cloud_content_frag_ptr_layout_paddingTopBottom);
        mGridContentView.setPadding(mGridContentView.getPaddingLeft(), DUMMY_PROGRESS_BAR_HEIGHT, mGridContentView.getRight(), DUMMY_PROGRESS_BAR_HEIGHT);
        mGridContentView.setPadding(spare / 2, DUMMY_PROGRESS_BAR_HEIGHT, spare / 2, DUMMY_PROGRESS_BAR_HEIGHT);
    }

    public void deleteCloudFile(String cloud_file_uuid, boolean hasSearchQuery) {

        // Linear search by UUID. Only the first match is removed and the loop stops there, so
        // removing inside the loop does not skip elements. An unknown UUID changes nothing.
        for (int i = 0; i < mCloudFilesList.size(); i++) {

            CloudFile cloudFile = mCloudFilesList.get(i);

            if (cloudFile.getUuId().equals(cloud_file_uuid)) {

                mCloudFilesList.remove(cloudFile);

                updateAdapter(mCloudFilesList, mUrlList);

                // Assumes the activity's title stack is non-empty. Its top entry is repointed at
                // the edited list, so the stored listing matches what is shown.
                List<CloudFilesListTitle> cloudFilesListTitleList = ((WolframCloudContentActivity) mActivity).cloudFilesListTitleList;

                CloudFilesListTitle previousCloudFilesListTitle = cloudFilesListTitleList.get(cloudFilesListTitleList.size() - 1);
                previousCloudFilesListTitle.cloudFilesList = mCloudFilesList;

                // Deleting the last visible file switches the view to the empty-content message.
                showNoContentViewIfViewBeVisible(mCloudFilesList, cloudFilesListTitleList);

                this.hasSearchQuery = hasSearchQuery;

                break;
            }
        }
    }

    public void renameCloudFileAndSortFiles(String cloud_file_uuid, String cloud_new_file_name, boolean hasSearchQuery) {

        for (int i = 0; i < mCloudFilesList.size(); i++) {

            CloudFile cloudFile = mCloudFilesList.get(i);

            if (cloudFile.getUuId().equals(cloud_file_uuid)) {

                // Both name and title change because the name sort compares titles; the list is
                // then re-sorted in the spinner's current order.
                cloudFile.setName(cloud_new_file_name);
                cloudFile.setTitle(cloud_new_file_name);

                sortCloudFilesUpdateAdapter(mSortDropDownView.getSelectedItemPosition());

                List<CloudFilesListTitle> cloudFilesListTitleList = ((WolframCloudContentActivity) mActivity).cloudFilesListTitleList;
                CloudFilesListTitle previousCloudFilesListTitle = cloudFilesListTitleList.get(cloudFilesListTitleList.size() - 1);
                previousCloudFilesListTitle.cloudFilesList = mCloudFilesList;

                this.hasSearchQuery = hasSearchQuery;

                break;
            }
        }
    }

    public void updateAdapter(List<CloudFile> cloudFilesList, List<String> urlList) {

        //Copy so the caller's url list isn't modified
        mUrlList = new ArrayList<>(urlList);

        if (getGridContentAdapter() != null) {
            mCloudFilesList = mGridContentAdapter.setCloudFilesList(cloudFilesList);
            mGridContentAdapter.notifyDataSetChanged();
        }
    }

    public void resetOrigCloudFilesList() {

        if (getGridContentAdapter() != null) {

            mGridContentAdapter.resetOrigCloudFilesList();
        }
    }

    private GridContentAdapter getGridContentAdapter() {

        if (mGridContentView != null && mGridContentAdapter == null) {
            // Recovers the adapter from the grid view when the field is null; the result stays
            // null until showGridView has set one.
            mGridContentAdapter = (GridContentAdapter) mGridContentView.getAdapter();
        }

        return mGridContentAdapter;
    }

    public List<String> getUrlList() {

        return mUrlList;
    }

    private void sortCloudFilesUpdateAdapter(int position) {

        if (mCloudFilesList != null) {

            // The sort position is kept on the application object, so a later load or a new
            // fragment instance reuses it.
            mWolframCloudApplication.setSortType(position);
            // Sorted in place and reassigned; updateAdapter then hands that same list to the
            // adapter.
            mCloudFilesList = sortCloudFiles(position, mCloudFilesList);
            updateAdapter(mCloudFilesList, mUrlList);
        }
    }

    private List<CloudFile> sortCloudFiles(int position, List<CloudFile> cloudFilesList) {

        // Collections.sort is stable, so files the comparator treats as equal keep their previous
        // relative order. Positions outside 0..3 leave the list unchanged.
        switch (position) {

            case SORT_BY_DATE_MENU_ID: {

                Collections.sort(cloudFilesList, new CloudFileDateComparator());
                break;
            }

            case SORT_BY_NAME_MENU_ID: {

                Collections.sort(cloudFilesList, new CloudFileNameComparator());
                break;
            }

            case SORT_BY_AUTHOR_MENU_ID: {

                Collections.sort(cloudFilesList, new CloudFileAuthorComparator());
                break;
            }

            case SORT_BY_KIND_MENU_ID: {

                Collections.sort(cloudFilesList, new CloudFileKindComparator());
                break;
            }

            default:
                break;
        }

        return cloudFilesList;
    }

    private int getSortType() {
        int sortType;

        // Spinner positions 0 to 3 map to themselves. Anything else, such as
        // AdapterView.INVALID_POSITION (-1) when nothing is selected, gives -1.
        int position = mSortDropDownView.getSelectedItemPosition();
        switch (position) {
            case 0:
                sortType = 0;
                break;
            case 1:
                sortType = 1;
                break;
            case 2:
                sortType = 2;
                break;
            case 3:
                sortType = 3;
                break;
            default:
                sortType = -1;
        }

        return sortType;
    }

    public void setUrlStartEvaluateTask(List<String> urlList, int position) {

        // The URLs are stored even before attachment; if the fragment has no saved state,
        // onActivityCreated starts that load later.
        setUrlEvaluateTask(urlList, position);
        if (mActivity != null) {

            startEvaluateTaskPostExecute();
        }
    }

    private void setUrlEvaluateTask(List<String> urlList, int position) {

        //Copy so the caller's url list isn't modified
        mUrlList = new ArrayList<>(urlList);
        mPosition = position;
    }

    private void startEvaluateTaskPostExecute() {

        // Requires a non-null mUrlList. Real URLs go to the network task. An empty list, or one
        // holding a fixed listing, falls through to the switch, which rebuilds the listing from
        // mPosition.
        if (mUrlList.size() != 0 && !isAllFilesOrDeploymentsOrResourcesControllersNavigationDrawerUrl(mUrlList.get(0))) {

            startWolframCloudEvaluateTaskFromFragmentAndDismissesServerErrorDialogFragment();

        } else {

            //Navigation drawer sections whose content is a fixed listing
            switch (mPosition) {

                // Drawer positions 2, 3 and 5 get their fixed listing; any other position does
                // nothing here and leaves the view unchanged.
                case 2: {

                    // A new list replaces mUrlList and the same object is passed on, so the
                    // mUrlList.equals(urlList) check in onEvaluatePostExecute passes.
                    mUrlList = new ArrayList<String>() {
                        {
                            add(ALL_FILES_NAVIGATION_DRAWER_JSON);
                        }
                    };

                    cancelEvaluateTaskDismissServerErrorDialogAndOnEvaluatePostExecute(mUrlList);

                    break;
                }

                case 3: {

                    mUrlList = new ArrayList<String>() {
                        {
                            add(DEPLOYMENTS_NAVIGATION_DRAWER_JSON);
                        }
                    };

                    cancelEvaluateTaskDismissServerErrorDialogAndOnEvaluatePostExecute(mUrlList);

                    break;
                }

                case 5: {

                    mUrlList = new ArrayList<String>() {
                        {
                            add(RESOURCES_CONROLLERS_NAVIGATION_DRAWER_JSON);
                        }
                    };

                    cancelEvaluateTaskDismissServerErrorDialogAndOnEvaluatePostExecute(mUrlList);

                    break;
                }
            }
        }
    }

    /**
     * Exact string equality against the three fixed listings; a null entry gives false.
     */
    private boolean isAllFilesOrDeploymentsOrResourcesControllersNavigationDrawerUrl(String urlString) {

        return urlString != null && (urlString.equals(ALL_FILES_NAVIGATION_DRAWER_JSON) || urlString.equals(DEPLOYMENTS_NAVIGATION_DRAWER_JSON) || urlString.equals(RESOURCES_CONROLLERS_NAVIGATION_DRAWER_JSON));
    }

    private void cancelEvaluateTaskDismissServerErrorDialogAndOnEvaluatePostExecute(List<String> urlList) {

        if (mActivity != null) {

            // Cancels any running evaluate task before the fixed listing is shown.
            WolframCloudContentActivity.cancelWolframCloudEvaluateTask(((WolframCloudContentActivity) mActivity).wolframCloudEvaluateTask);
        }

        WolframCloudContentActivity.dismissWolframCloudServerErrorDialogFragment(getFragmentManager());

        // The listing string is passed as both the response list and the URL list, so it is parsed
        // by the normal response path.
        onEvaluatePostExecute(urlList, urlList);
    }

    @Override
    public void onConnectDoInBackground() {

        // Connect progress reuses the full-screen loading view.
        showLoadingContentProgressBarLayout();
    }

    @Override
    public void onConnectPostExecute(WolframCloudConnectionOkHttp wolframCloudConnectionOkHttp, boolean isConnected) {

        // Only a successful connect made while the application holds no connection stores it,
        // starts the account-info task and reloads the drawer position the activity last recorded.
        // Later successes change nothing else. A failed connect logs out.
        if (isConnected) {
            mDebugServerSessionExpired = false;
            if (mWolframCloudApplication.getWolframCloudConnectionOkHttp() == null) {

                setWolframCloudConnectionOkHttpAndStartWolframCloudAccountInfoTask(wolframCloudConnectionOkHttp, (WolframCloudContentActivity) mActivity);

                mPosition = ((WolframCloudContentActivity) mActivity).navigationDrawerPositionClicked;
                startEvaluateTaskPostExecute();
            }
        }
        else {
            logOutWolframCloud();
        }
    }

    public void logOutWolframCloud() {
        WolframCloudContentActivity wolframCloudContentActivity = (WolframCloudContentActivity) mActivity;

        // Captures the current URLs, title and drawer position before logging out.
        CloudContentState cloudContentState = new CloudContentState(mUrlList, wolframCloudContentActivity.title, wolframCloudContentActivity.navigationDrawerPositionClicked);

        WolframCloudAccountFragment.logOutWolframCloud(cloudContentState, wolframCloudContentActivity, 11);
    }

    @Override
    public void onEvaluateDoInBackground() {

        // A swipe refresh shows its own indicator and opening a directory keeps the current view,
        // so the full-screen progress only appears for other loads.
        if (!mSwipeRefresh && !isDirectoryCloudFile()) {

            showLoadingContentProgressBarLayout();
        }
    }

    private boolean isDirectoryCloudFile() {

        CloudFile cloudFile = null;
        if (mActivity != null) {

            cloudFile = ((WolframCloudContentActivity) mActivity).selectedCloudFile;
        }

        // True only when the activity's selected file has type dir; a detached fragment or a
        // missing selection gives false.
        return cloudFile != null && cloudFile.getType() != null && cloudFile.getType().equals("dir");
    }

    @Override
    public void onEvaluatePostExecute(List<String> responseList, List<String> urlList) {

        // Results that arrive after detachment are dropped.
        WolframCloudContentActivity wolframCloudContentActivity = (WolframCloudContentActivity) mActivity;
        if (wolframCloudContentActivity != null) {

            // Opening a directory first pops the top title entry, such as the placeholder that
            // onRefresh pushes for a directory, so the entry built for the new listing takes its
            // place below.
            if (isDirectoryCloudFile()) {

                if (wolframCloudContentActivity.cloudFilesListTitleList.size() >= 1) {

                    wolframCloudContentActivity.cloudFilesListTitleList.remove(wolframCloudContentActivity.cloudFilesListTitleList.size() - 1);
                }
            }
            // Stale results are ignored: a reply whose URL list differs from the current mUrlList
            // belongs to an older request.
            if (mUrlList.equals(urlList)) {

                List<CloudFilesListTitle> cloudFilesListTitleList = wolframCloudContentActivity.cloudFilesListTitleList;

                String title = wolframCloudContentActivity.title;
                CloudFilesListTitle cloudFilesListTitle = null;
                mCloudFilesList = new ArrayList<>();
                try {
                    // A single empty response means an empty folder: an entry with no files is
                    // recorded and the empty message shown.
                    if (responseList.size() == 1 && responseList.get(0).equals("")) {

                        cloudFilesListTitle = new CloudFilesListTitle(mUrlList, title, mCloudFilesList, "");
                        showNoContentView(mCloudFilesList, cloudFilesListTitleList);
                    } else {

                        // The session-expired reply is matched by its exact message text and
                        // handled once per resume by reconnecting. No title entry is built in this
                        // branch, so cloudFilesListTitle stays null for the stack update below.
                        if (mDebugServerSessionExpired || (!mIsServerSessionExpiryHandled && responseList.size() == 1 && responseList.get(0).equals(mWolframCloudApplication.getString(R.string.server_session_expired_error_message)))) {

                            mIsServerSessionExpiryHandled = true;
                            handleServerSessionExpiry(WolframCloudContentFragment.this);
                        } else {

                            for (int i = 0; i < responseList.size(); i++, i++) {

                                String responseString = responseList.get(i);
                                String responseUrlString = "";
                                if (mUrlList.size() != 0) {

                                    // The URL at the same index is passed to the parser along with
                                    // its response; an empty URL list gives an empty string.
                                    responseUrlString = mUrlList.get(i);
                                }

                                // Parser failures raise IOException or IllegalStateException,
                                // which are caught at the end of this method.
                                mCloudFilesList.addAll(JsonUtil.readJsonStreamCloudFile(responseString, responseUrlString));
                            }

                            cloudFilesListTitle = new CloudFilesListTitle(mUrlList, title, mCloudFilesList, "");

                            // When the list is empty or all hidden, the message view is shown
                            // instead and the steps below are skipped.
                            if (!showNoContentViewIfViewBeVisible(mCloudFilesList, cloudFilesListTitleList)) {

                                hideLoadingContentProgressBarLayout();

                                // Refresh path: the top entry for this listing is popped because a
                                // fresh one is pushed below. The list is then sorted in the
                                // spinner's order, the adapter's original list is reset, and the
                                // saved query is reapplied so filtering runs on the new data.
                                if (mSwipeRefresh) {

                                    if (cloudFilesListTitleList.size() >= 1) {

                                        cloudFilesListTitleList.remove(cloudFilesListTitleList.size() - 1);
                                    }

                                    sortCloudFilesUpdateAdapter(mSortDropDownView.getSelectedItemPosition());

                                    resetOrigCloudFilesList();

                                    setSearchQuery(mSearchQuery);
                                } else {

                                    // Normal path: show the data, move the spinner to the stored
                                    // sort if it differs, and sort by that sort. setSelection can
                                    // also fire onItemSelected, which sorts once more in the same
                                    // order.
                                    showGridView(mCloudFilesList, mUrlList);

                                    int newSortType = mWolframCloudApplication.getSortType();

                                    if (getSortType() != newSortType) {

                                        mSortDropDownView.setSelection(newSortType);
                                    }

                                    sortCloudFilesUpdateAdapter(newSortType);

                                    // After recreation the restored query is applied only here,
                                    // once, and then the flag is cleared.
                                    if (mIsConfigurationChanged == true) {

                                        setSearchQuery(mSearchQuery);

                                        mIsConfigurationChanged = false;
                                    }
                                }

                                sortCloudFiles(mWolframCloudApplication.getSortType(), cloudFilesListTitle.cloudFilesList);
                            }
                        }
                    }

                    // Title stack update: push when the stack is empty or its top entry has no URL
                    // list. Otherwise push only when the top entry is for different URLs, so
                    // reloading the listing already on top adds no duplicate. Example: with a top
                    // entry for URLs A, a load for A pushes nothing and a load for B pushes a new
                    // entry.
                    List<String> previousCloudFilesListTitleUrlList = null;

                    if (cloudFilesListTitleList.size() > 0) {

                        CloudFilesListTitle previousCloudFilesListTitle = cloudFilesListTitleList.get(cloudFilesListTitleList.size() - 1);

                        if (previousCloudFilesListTitle != null) {

                            previousCloudFilesListTitleUrlList = cloudFilesListTitleList.get(cloudFilesListTitleList.size() - 1).urlList;
                        }
                    }

                    if (cloudFilesListTitleList.size() == 0) {

                        cloudFilesListTitleList.add(cloudFilesListTitle);
                    } else {

                        if (cloudFilesListTitleList.size() > 0) {

                            if (previousCloudFilesListTitleUrlList == null) {

                                cloudFilesListTitleList.add(cloudFilesListTitle);
                            } else {

                                if (previousCloudFilesListTitleUrlList != null) {

                                    if (!previousCloudFilesListTitleUrlList.equals(mUrlList) || !urlList.equals(mUrlList)) {

                                        cloudFilesListTitleList.add(cloudFilesListTitle);
                                    }
                                }
                            }
                        }
                    }

                    // Stops the refresh indicator for every processed refresh, including empty and
                    // session-expired results.
                    if (mSwipeRefresh) {

                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefresh = false;
                    }
                } catch (IllegalStateException | IOException e) {

                    // A malformed response ends in the server error dialog, through the helper
                    // below.
                    Log.e("Wolfram Cloud", "WolframCloudConnection Reading JSON Exception: " + e);
                    hideLoadingContentProgressBarLayoutAndShowServerErrorDialog();
                }
            }
        }
    }

    /**
     * Pushes an empty title entry on the activity, hides the progress view and shows the server
     * error dialog. The false flag differs from the offline case in onRefresh, which passes true.
     */
    private void hideLoadingContentProgressBarLayoutAndShowServerErrorDialog() {

        ((WolframCloudContentActivity) mActivity).addEmptyCloudFilesListTitleToMaintainBackBehavior();
        hideLoadingContentProgressBarLayout();
        WolframCloudContentActivity.showServerErrorDialog(getFragmentManager(), false);
    }

    private void showNoContentView(List<CloudFile> finalCloudFilesList, List<CloudFilesListTitle> cloudFilesListTitleList) {

        // The empty list is still installed in the adapter, so stale files disappear and later
        // updates find an adapter.
        showGridView(finalCloudFilesList, mUrlList);

        mSortDropDownView.setSelection(mWolframCloudApplication.getSortType());

        String string = "";
        int cloudFilesListTitleListSize = cloudFilesListTitleList.size();

        // During a refresh the current listing is still counted, so one entry is discounted. A
        // stack deeper than one entry gets the generic empty-folder text, and a top-level listing
        // gets the activity's no-content text. Example: two entries while refreshing count as one,
        // so the activity's text is used.
        if (mSwipeRefresh) {

            cloudFilesListTitleListSize--;
        }
        if (cloudFilesListTitleListSize > 1) {

            string = mActivity.getString(R.string.no_files_folder);
        } else {

            string = ((WolframCloudContentActivity) mActivity).getNoContentString();
        }

        showLoadingContentView(string);
    }

    /**
     * Collects the files that GridContentAdapter.isHiddenFile reports as hidden; the caller only
     * compares the count.
     */
    private List<CloudFile> getHiddenCloudFiles(List<CloudFile> cloudFilesList) {

        List<CloudFile> cloudHiddenFilesList = new ArrayList<>();

        for (int i = 0; i < cloudFilesList.size(); i++) {

            CloudFile cloudFile = cloudFilesList.get(i);
            if (GridContentAdapter.isHiddenFile(cloudFile)) {

                cloudHiddenFilesList.add(cloudFile);
            }
        }

        return cloudHiddenFilesList;
    }

    public boolean shouldNoContentViewBeVisible(List<CloudFile> cloudFilesList) {

        // True for an empty list, or when hidden files are not shown and every file is hidden.
        // Example: three files, all hidden, with hidden files off gives true; with one visible
        // file among them it gives false.
        return cloudFilesList.size() == 0 || (!mWolframCloudApplication.isShowHiddenFiles() && cloudFilesList.size() != 0 && cloudFilesList.size() == getHiddenCloudFiles(cloudFilesList).size());
    }

    private boolean showNoContentViewIfViewBeVisible(List<CloudFile> cloudFilesList, List<CloudFilesListTitle> cloudFilesListTitleList) {

        boolean shouldNoContentViewBeVisible = shouldNoContentViewBeVisible(cloudFilesList);
        if (shouldNoContentViewBeVisible) {

            showNoContentView(cloudFilesList, cloudFilesListTitleList);
        }

        return shouldNoContentViewBeVisible;
    }

    //Called when the user swipes to refresh the content
    @Override
    public void onRefresh() {

        // An offline refresh is cancelled at once with the error dialog.
        if (mWolframCloudApplication.isOnline()) {

            mSwipeRefresh = true;

            // Fixed drawer listings have nothing to fetch, so the indicator is stopped
            // immediately; mUrlList must be non-empty here.
            if (isAllFilesOrDeploymentsOrResourcesControllersNavigationDrawerUrl(mUrlList.get(0))) {

                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefresh = false;
            } else {

                // For a directory, a placeholder title entry is pushed first, because
                // onEvaluatePostExecute pops one entry for directories; without it the real entry
                // would be lost.
                if (isDirectoryCloudFile()) {

                    ((WolframCloudContentActivity) mActivity).addEmptyCloudFilesListTitleToMaintainBackBehavior();
                }
                startEvaluateTaskPostExecute();
                // Collapsing search stores the query on the top entry and clears mSearchQuery.
                collapseSearchView();
            }
        } else {

            WolframCloudContentActivity.showServerErrorDialog(getFragmentManager(), true);
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefresh = false;
        }
    }

    //Interface for grid view item clicks
    public interface OnGridViewItemClickListener {
        /**
         * Receives the tapped file and the adapter's view type for its position.
         */
        public void OnGridViewItemClicked(CloudFile cloudFile, int viewType);
    }

    private void startWolframCloudEvaluateTaskFromFragmentAndDismissesServerErrorDialogFragment() {

        // Any visible server error dialog is dismissed before a new attempt. The activity's
        // previous task is passed in along with the URLs, and the returned task replaces it.
        WolframCloudContentActivity.dismissWolframCloudServerErrorDialogFragment(getFragmentManager());

        if (mActivity != null) {

            ((WolframCloudContentActivity) mActivity).wolframCloudEvaluateTask = WolframCloudContentActivity.startWolframCloudEvaluateTask(mUrlList, WolframCloudContentFragment.this, ((WolframCloudContentActivity) mActivity).wolframCloudEvaluateTask);
        }
    }

    //Sorts by last modified date, newest first
    public class CloudFileDateComparator implements Comparator<CloudFile> {

        /**
         * Newest first. Files whose date is missing or unparsable come after the dated ones.
         */
        @Override
        @SuppressLint("SimpleDateFormat")
        public int compare(CloudFile lhs, CloudFile rhs) {

            // Example: a dated lhs and an undated rhs give Boolean.compare(false, true) = -1, so
            // lhs sorts first. When both dates parse, the date comparison is negated, so the later
            // date gives a negative result and comes first. Two undated files compare equal.
            int result = Boolean.compare(lhs.getLastModified() == null || WolframCloudContentFragment.parseDate(lhs.getLastModified()) == null,
                    rhs.getLastModified() == null || WolframCloudContentFragment.parseDate(rhs.getLastModified()) == null);

            if (lhs.getLastModified() != null && rhs.getLastModified() != null) {

                Date date1 = WolframCloudContentFragment.parseDate(lhs.getLastModified());
                Date date2 = WolframCloudContentFragment.parseDate(rhs.getLastModified());

                if (date1 != null && date2 != null) {

                    result = -((Date) date1).compareTo((Date) date2);
                }
            }

            return result;
        }
    }

    /**
     * Case-insensitive title order. If either title is null, the pair compares equal and keeps its
     * order under the stable sort.
     */
    public class CloudFileNameComparator implements Comparator<CloudFile> {

        @Override
        public int compare(CloudFile lhs, CloudFile rhs) {

            int result = 0;

            if (lhs.getTitle() != null && rhs.getTitle() != null) {

                result = lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }

            return result;
        }
    }

    /**
     * Same rule as the name comparator, applied to the owner.
     */
    public class CloudFileAuthorComparator implements Comparator<CloudFile> {

        @Override
        public int compare(CloudFile lhs, CloudFile rhs) {

            int result = 0;

            if (lhs.getOwner() != null && rhs.getOwner() != null) {

                result = lhs.getOwner().compareToIgnoreCase(rhs.getOwner());
            }

            return result;
        }
    }

    /**
     * Ascending by the activity's sort priority for each file, so lower priorities come first;
     * equal priorities keep their order under the stable sort.
     */
    public class CloudFileKindComparator implements Comparator<CloudFile> {

        @Override
        public int compare(CloudFile lhs, CloudFile rhs) {

            int lhsPriority = WolframCloudContentActivity.getCloudFileSortPriority(lhs);
            int rhsPriority = WolframCloudContentActivity.getCloudFileSortPriority(rhs);

            if (lhsPriority > rhsPriority) {

                return 1;
            } else if (lhsPriority < rhsPriority) {

                return -1;
            } else {

                return 0;
            }
        }
    }
}
