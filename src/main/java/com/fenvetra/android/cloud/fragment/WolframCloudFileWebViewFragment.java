package com.fenvetra.android.cloud.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.ViewTransformer;
import com.fenvetra.android.cloud.JsonUtil;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.activity.WolframCloudDocumentationActivity;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.asynctask.WolframCloudDeleteTask;
import com.fenvetra.android.cloud.asynctask.WolframCloudEvaluateTask;
import com.fenvetra.android.cloud.asynctask.WolframCloudRenameTask;
import com.fenvetra.android.cloud.connection.WolframCloudConnectionOkHttp;
import com.fenvetra.android.cloud.data.CloudFile;
import com.fenvetra.android.cloud.data.NotebookMessageResponse;
import com.fenvetra.android.cloud.data.NotebookState;
import com.fenvetra.android.cloud.interfaces.WebViewInterface;
import com.fenvetra.android.cloud.interfaces.WolframCloudInterface;
import com.fenvetra.android.cloud.keyboard.WolframCloudKeyboardPairView;
import com.fenvetra.android.cloud.view.CustomWebView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

@SuppressLint("SetJavaScriptEnabled")
public class WolframCloudFileWebViewFragment extends Fragment implements WolframCloudInterface, SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener,
        WolframCloudRenameDialogFragment.WolframCloudFileWebViewRenameDialogFragmentListener,
        WolframCloudChangingFileExtensionDialogFragment.WolframCloudFileWebViewChangingFileExtensionDialogFragmentListener,
        WolframCloudFileNameAlreadyExistsDialogFragment.WolframCloudFileWebViewFileNameAlreadyExistsDialogFragmentListener,
        WolframCloudRenameTask.WolframCloudRenameInterface, WolframCloudDeleteTask.WolframCloudDeleteInterface,
        WolframCloudInsertCellDialogFragment.WolframCloudFileWebViewInsertCellDialogFragmentListener,
        WolframCloudStyledTextDialogFragment.WolframCloudFileWebViewStyledTextDialogFragmentListener {

    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    private Activity mActivity;
    private WolframCloudFileWebViewFragment mWolframCloudFileWebViewFragment;

    private View mCloudFileWebViewFragmentView;

    private RelativeLayout mWebContentView;
    private LinearLayout mCustomWebViewLinearLayout;
    private View mEmptyView;
    private RelativeLayout.LayoutParams mShowKeyboardParams;
    private AnimationSet mHideKeyboardAnimationSet;
    private LayoutAnimationController mShowKeyboardLayoutAnimationController;
    public boolean isShowFontSizeBottomSheetSelected;
    public boolean isShowInsertImageBottomSheetSelected;
    private LinearLayout mLoadingCloudFileProgressBarLayout;
    private ProgressBar mProgressBar;
    private TextView mLoadingCloudFileTextView;
    private CustomWebView mCustomWebView;
    private BottomSheetLayout mBottomSheetLayout;
    public ClipboardManager clipboardManager;

    // UI elements part of BottomSheetLayouts
    private ImageButton mUpCellInsertionRaftButton;
    private ImageButton mDownCellInsertionRaftButton;
    private ImageButton mLeftCellInsertionRaftButton;
    private ImageButton mRightCellInsertionRaftButton;
    private ImageButton mUpCellSelectionRaftButton;
    private ImageButton mDownCellSelectionRaftButton;
    private ImageButton mLeftCellSelectionRaftButton;
    private ImageButton mRightCellSelectionRaftButton;

    private CookieSyncManager mCookieSyncManager;
    private CookieManager mCookieManager;
    private Handler mHandler;


    private View mNewCellInsertCellInsertionRaftButton;
    private View mInputCellInsertCellInsertionRaftButton;
    private View mPasteCellInsertionRaftButton;

    private Button mOpenCloseGroupCellSelectionRaftButton;
    private View mCutCellSelectionRaftButton, mEvaluateCellSelectionRaftButton, mPasteCellSelectionRaftButton, mCopyCellSelectionRaftButton;

    private View mEvaluateCellSelectionRaftTextView;

    private String mTitle, mSearchQuery;
    public long endTime = 0;
    private long startTime;

    public static final String CELL_INSERTION_RAFT_TYPE = "CELL_INSERTION_RAFT";
    public static final String CELL_SELECTION_RAFT_TYPE = "CELL_SELECTION_RAFT";
    public static final String NOTEBOOK_KEYBOARD_TYPE = "NOTEBOOK_KEYBOARD";
    public static final String FORM_KEYBOARD_TYPE = "FORM_KEYBOARD";
    public static final String HIDE_KEYBOARD_TYPE = "HIDE_KEYBOARD";

    public static final String CLOUD_INSERT_CELL_FRAGMENT_ID = "CloudInsertCellDialogFragment";

    private static final String CLOUD_STYLED_TEXT_FRAGMENT_ID = "CloudStyledTextDialogFragment";
    private static final String CLOUD_RENAME_FRAGMENT_ID = "CloudRenameDialogFragment";
    private static final String CLOUD_DELETE_FRAGMENT_ID = "CloudDeleteDialogFragment";

    public static final boolean IS_SWIPE_TO_REFRESH_ENABLED = false;
    private static boolean isPullToRefreshActive = false;
    private static final boolean IS_ACTIVATE_PULL_TO_REFRESH_ENABLED = false;

    private static final String CLOUD_CHANGING_FILE_EXTENSION_FRAGMENT_ID = "CloudChangingFileExtensionDialogFragment",
    CLOUD_FILE_NAME_EXISTS_FRAGMENT_ID = "CloudFileNameExistsDialogFragment",
    CLOUD_FILE_HTML_INPUT_FILE_ELEMENT_DISABLED_FRAGMENT_ID = "CloudFileHtmlInputFileElementDisabledDialogFragment";

    private static final int DEFAULT_CIRCLE_TARGET = 64;

    private String mUrl;
    private CloudFile mCloudFile;

    private boolean mIsNewNotebook,
            mIsConfigurationChanged,
            mShouldCallOnQueryTextChange,
            mIsSelectedCellEvaluatable;

    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    private float mMagnification;
    private List<String> mMoveSelectionDirections;
    private NotebookMessageResponse mNotebookGetElementsMessageResponse;
    private WolframCloudEvaluateTask mWolframCloudEvaluateTask;
    public WebViewInterface webViewInterface;
    private boolean isDocumentationUrl;
    private boolean isCtrlEqualKeyPress = false;
    /**
     * This 200 ms is shared by the slide animations, the empty-view expansion and the delayed
     * scroll after showing the keyboard.
     */
    private int mWCKeyboardAnimationDuration = 200;
    private int mCustomWebViewHeight;
    private boolean mIsAppKilledAndRestarted;
    private ViewTransformer mViewTransformerFontMagnification, mViewTransformerInsertImage, mViewTransformerRaft;
    private WolframCloudInsertCellDialogFragment mWolframCloudInsertCellDialogFragment;
    private WolframCloudStyledTextDialogFragment mWolframCloudStyledTextDialogFragment;
    private static final String STATE_IS_NEW_NOTEBOOK = "IS_NEW_NOTEBOOK";

    private static final String STATE_QUERY = "QUERY";

    private static String STATE_URL = "URL";

    private static String STATE_TITLE = "TITLE";

    private Intent mRenameCloudFileIntent;

    private WolframCloudKeyboardPairView mWolframCloudKeyboardPairView;

    private boolean mDebugCreateNewNotebookServerSessionExpiry = false;
    private boolean mDebugServerSessionExpired = false;
    private boolean mDebugServerSessionLoggedOut = false;

    private ValueCallback<Uri> mFileUploadCallbackPreLollipop;
    private ValueCallback<Uri[]> mFileUploadCallbackFromLollipop;

    private String mUploadableFileTypes = "image/*";

    // Largest power of two that keeps the decoded image at least as large as the requested size
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the requested size in both dimensions is decoded at full size,
        // with a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // The loop keeps doubling while both halved sides still reach the requested size. For
            // 4000x3000 with 300x300, the halves are 2000x1500 and the sample size goes 1, 2, 4,
            // 8. It stops at 8 because 1500/16 is below 300, and the decoded image is 500x375.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCloudFileWebViewFragmentView = inflater.inflate(R.layout.cloud_file_web_view_frag, container, false);
        return mCloudFileWebViewFragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The popup owned by the keyboard is closed whenever the fragment pauses.
        if (mWolframCloudKeyboardPairView != null) {
            mWolframCloudKeyboardPairView.dismissFunctionTemplatesDocumentationPopupWindow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The URL is null until the first load. A URL on a login or logout page means the session
        // ended while paused.
        if (mCustomWebView.getUrl() != null) {
            if (isServerSessionExpired(mCustomWebView.getUrl())) {
                WolframCloudContentFragment.handleServerSessionExpiry(WolframCloudFileWebViewFragment.this);
            }
        }
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        mWolframCloudFileWebViewFragment = this;

        clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);

        mHandler = new Handler();

        mMagnification = 1.0f;

        if (savedInstanceState != null) {
            // A null connection after a restore means the process was restarted. Credentials are
            // restored and the flag is set; it is then sent back in every result intent this
            // fragment builds.
            if (mWolframCloudApplication.getWolframCloudConnectionOkHttp() == null) {
                WolframCloudContentActivity.restoreStateUsernamePasswordAndHandleServerSessionExpiry(WolframCloudFileWebViewFragment.this);
                mIsAppKilledAndRestarted = true;
            }

            mUrl = savedInstanceState.getString(STATE_URL);
            mTitle = savedInstanceState.getString(STATE_TITLE);
            setActivityTitle(mTitle);
            // The "CLOUDFILE" key must match the one used in onSaveInstanceState.
            mCloudFile = (CloudFile) savedInstanceState.getSerializable("CLOUDFILE");
            mSearchQuery = savedInstanceState.getString(STATE_QUERY);
            mIsNewNotebook = savedInstanceState.getBoolean(STATE_IS_NEW_NOTEBOOK);
        } else {
            if (mActivity instanceof WolframCloudFileWebViewActivity) {
                mTitle = ((WolframCloudFileWebViewActivity) mActivity).getTitleActionBar().toString();
            } else if (mActivity instanceof WolframCloudDocumentationActivity || mActivity instanceof WolframCloudContentActivity) {
                mTitle = mActivity.getTitle().toString();
            }

            // This requires mCloudFile to be set through setUrlCloudFile or setCloudFile before
            // onActivityCreated runs.
            mIsNewNotebook = WolframCloudContentActivity.isNewNotebook(mCloudFile);
        }

        if (mUrl != null) {
            // Only an exact match with the documentation URL counts. Such a page gets a changed
            // user agent instead of the JavaScript interface, and it gets no cookies or injected
            // scripts.
            isDocumentationUrl = mUrl.equals(WolframCloudFileWebViewActivity.getDocumentationUrlBasedOnServer()) ? true : false;
        }

        mBottomSheetLayout = ((BottomSheetLayout) mCloudFileWebViewFragmentView.findViewById(R.id.cloud_file_web_view_frag_bottomsheetlayout));

        // The dim amount grows with how far the sheet is open. At the peeked position, progress is
        // 1 and the dim is 0.2.
        mViewTransformerFontMagnification = new ViewTransformer() {
            final float MAX_DIM_ALPHA = 0.2f;

            @Override
            public void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View sheet) {

            }

            @Override
            public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, final BottomSheetLayout parent, View sheet) {
                float progress = translation / peekedTranslation;
                return MAX_DIM_ALPHA * progress;
            }
        };

        mViewTransformerInsertImage = new ViewTransformer() {
            final float MAX_DIM_ALPHA = 0.2f;

            @Override
            public void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View sheet) {

            }

            @Override
            public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, final BottomSheetLayout parent, View sheet) {
                float progress = translation / peekedTranslation;
                return MAX_DIM_ALPHA * progress;
            }
        };

        mViewTransformerRaft = new ViewTransformer() {
            // An alpha of 0 means the rafts never dim the page behind them.
            final float MAX_DIM_ALPHA = 0.0f;

            @Override
            public void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View sheet) {

            }

            @Override
            public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, final BottomSheetLayout parent, View sheet) {
                float progress = translation / peekedTranslation;
                return MAX_DIM_ALPHA * progress;
            }
        };

        mWebContentView = (RelativeLayout) mCloudFileWebViewFragmentView.findViewById(R.id.web_content_view);
        // This view is looked up in the activity, not in the fragment view.
        // moveWebViewInYDirection casts its params to FrameLayout.LayoutParams, so its parent must
        // be a FrameLayout.
        mCustomWebViewLinearLayout = (LinearLayout) mActivity.findViewById(R.id.custom_web_view_linear_layout);
        mEmptyView = mCloudFileWebViewFragmentView.findViewById(R.id.empty_view_web_view_frag);
        mLoadingCloudFileProgressBarLayout = (LinearLayout) mCloudFileWebViewFragmentView.findViewById(R.id.loading_cloud_file_progressbar_layout);
        mLoadingCloudFileTextView = (TextView) mCloudFileWebViewFragmentView.findViewById(R.id.loading_cloud_file_text_view);

        mCustomWebView = (CustomWebView) mCloudFileWebViewFragmentView.findViewById(R.id.custom_web_view);
        mCustomWebView.setFragment(this);
        mCustomWebView.setWebViewClient(new CloudFileWebViewClient());

        mCustomWebView.setWebChromeClient(new CloudFileWebChromeClient());

        mCustomWebView.getSettings().setJavaScriptEnabled(true);

        mCustomWebView.getSettings().setBuiltInZoomControls(true);
        mCustomWebView.getSettings().setDisplayZoomControls(false);

        // Debugging the Android WebView with Chrome Developer Tools
        setWebViewDebuggable();

        mProgressBar = (ProgressBar) mCloudFileWebViewFragmentView.findViewById(R.id.loading_cloud_file_progressbar_view);

        // Set this WebView to temporarily 'Loading...' and/or 'Creating New Notebook...' before it starts loading
        overlayLoadingBackgroundWithProgressBar(mIsNewNotebook);

        // Initiate the WebViewInterface class, which contains the functions which can be called from the JavaScript in the WebView
        if (!isDocumentationUrl) {

            webViewInterface = new WebViewInterface(this);
            // The name "Android" must match the name the injected scripts call, as in
            // Android.onJsonWindowMessageResponse and Android.onEditorFocus.
            mCustomWebView.addJavascriptInterface(webViewInterface, "Android");

        } else {

            // The user agent keeps its original text and has the app version appended.
            String modifiedUserAgent = mCustomWebView.getSettings().getUserAgentString() + " " + "Wolfram Cloud/" + mWolframCloudApplication.getVersion();
            mCustomWebView.getSettings().setUserAgentString(modifiedUserAgent);

        }

        if (mIsNewNotebook) {
            setNewNotebookTitle();
        }

        // Load the URL directly, or create the new notebook first
        if ((!WolframCloudContentActivity.isNewNotebook(mCloudFile) && mIsNewNotebook) || !mIsNewNotebook) {
            handleNormalUrlLoadingAndServerSessionLogOut();
        } else {
            handleNewNotebook(mUrl);
        }

    }

    private void handleNormalUrlLoadingAndServerSessionLogOut() {
        if (mDebugServerSessionLoggedOut) {
            setCookiesAndLoadUrl("http://" + mWolframCloudApplication.getServerUrl() + "/app/j_spring_security_logout");
        } else {
            setCookiesAndLoadUrl(mUrl);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 7000 is the request code from openCamera. Without EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE
        // returns only a small bitmap in the "data" extra.
        if (requestCode == 7000) {
            if (resultCode == Activity.RESULT_OK) {
                Bitmap imageBitmap = (Bitmap) intent.getExtras().get("data");
                pasteImageIntoNotebook(imageBitmap);
            }
        } else if (requestCode == 6000) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    if (mFileUploadCallbackPreLollipop != null) {
                        mFileUploadCallbackPreLollipop.onReceiveValue(intent.getData());
                        mFileUploadCallbackPreLollipop = null;
                    } else if (mFileUploadCallbackFromLollipop != null) {
                        Uri[] dataUris = null;

                        try {
                            // If the data string cannot be parsed, dataUris stays null and the
                            // page receives "no file".
                            dataUris = new Uri[]{Uri.parse(intent.getDataString())};
                        } catch (Exception ignored) {
                        }

                        mFileUploadCallbackFromLollipop.onReceiveValue(dataUris);
                        mFileUploadCallbackFromLollipop = null;
                    }
                }
            } else {
                // A cancelled chooser still answers with null, so that the page's file input is
                // released.
                if (mFileUploadCallbackPreLollipop != null) {
                    mFileUploadCallbackPreLollipop.onReceiveValue(null);
                    mFileUploadCallbackPreLollipop = null;
                } else if (mFileUploadCallbackFromLollipop != null) {
                    mFileUploadCallbackFromLollipop.onReceiveValue(null);
                    mFileUploadCallbackFromLollipop = null;
                }
            }
        }
    }

    private void overlayLoadingBackgroundWithProgressBar(boolean isNewNotebook) {
        mProgressBar.setVisibility(View.VISIBLE);

        mLoadingCloudFileTextView.setVisibility(View.VISIBLE);

        if (isNewNotebook) {
            mLoadingCloudFileTextView.setText(R.string.creating_new_notebook);
        } else {
            mLoadingCloudFileTextView.setText(R.string.loading);
        }
    }

    private void hideLoadingBackgroundWithProgressBar() {
        mProgressBar.setVisibility(View.GONE);

        mLoadingCloudFileTextView.setVisibility(View.GONE);

        // Removing the background uncovers the WebView, which was hidden behind the overlay while
        // loading.
        mLoadingCloudFileProgressBarLayout.setBackground(null);
    }

    private void setNewNotebookTitle() {
        SpannableString spanTitle = new SpannableString(mWolframCloudApplication.getString(R.string.unnamed));
        spanTitle.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanTitle.length(), 0);
        ((WolframCloudFileWebViewActivity) mActivity).setTitleActionBar(spanTitle);
    }

    private void handleNewNotebook(String url) {
        Request getRequest = new Request.Builder().url(url).build();

        mWolframCloudApplication.getOkHttpClient().newCall(getRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure only a log entry is written; the loading overlay stays as it is.
                Log.e("Wolfram Cloud", "WolframCloudConnection Creating a New Notebook Exception: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This is the final URL after redirects. A redirect back to the cloud root or to
                // its "app" page means the session ended instead of creating a notebook.
                String postUrl = response.request().url().toString();

                if (mDebugCreateNewNotebookServerSessionExpiry || postUrl.equals(mWolframCloudApplication.getWolframCloudUrl())
                || postUrl.equals(mWolframCloudApplication.getWolframCloudUrl() + "app")) {
                    WolframCloudContentFragment.handleServerSessionExpiry(mWolframCloudFileWebViewFragment);
                } else {

                    // For example, a final URL ".../1234" becomes
                    // ".../1234?_view=MOBILE&_mobileversion=V". The uuid is then the part between
                    // the last "/" and the last "?", which is "1234".
                    mUrl = postUrl + "?_view=MOBILE&_mobileversion=" + mWolframCloudApplication.getString(R.string.mobile_version);
                    String fileUuId = mUrl.substring(mUrl.lastIndexOf("/") + 1, mUrl.lastIndexOf("?"));
                    mCloudFile.setUuId(fileUuId);

                    // OkHttp calls onResponse on a worker thread. The evaluate task and the
                    // WebView load are posted to mHandler, which was created on the main thread in
                    // onActivityCreated.
                    mHandler.post(() -> {
                        startWolframCloudEvaluateTask();
                        handleNormalUrlLoadingAndServerSessionLogOut();
                    });

                    Log.i("Wolfram Cloud", response.toString());
                }
            }
        });
    }

    private void setWebViewDebuggable() {
		/* This changes the WebView debugging setting to that of the
		 * build. This is used to allow on-device debugging of the WebView
		 * in debug builds of the app, while disabling that facility in
		 * release builds. This is running dependent on the SDK and device
		 * version.
		 */
        try {
            ApplicationInfo appInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            // WebView.setWebContentsDebuggingEnabled exists only from API 19 on.
            if (Build.VERSION.SDK_INT >= 19) {
				/* Determine if this is a debug build from the build
				 * config
				 */
                boolean isDebuggable = (0 != (appInfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE));
                if (isDebuggable)
                    WebView.setWebContentsDebuggingEnabled(true);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Wolfram Cloud", "Setting WebView contents debbugable - Package Manager Not Found Exception: " + e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Open keyboards, sheets and both cell dialogs are closed on any configuration change.
        WolframCloudFileWebViewActivity.isKeyboardOrBottomSheetVisibleAndHideThem(this, true);
        if (mWolframCloudInsertCellDialogFragment != null) {
            mWolframCloudInsertCellDialogFragment.dismiss();
        }

        if (mWolframCloudStyledTextDialogFragment != null) {
            mWolframCloudStyledTextDialogFragment.dismiss();
        }
    }

    public boolean onBackPressed() {
        boolean isBackPressed = false;
        // This returns true only when the WebView used the press to go back in its history.
        // Otherwise the caller handles the press.
        if (mCustomWebView.canGoBack()) {
            mCustomWebView.goBack();
            isBackPressed = true;
        }
        return isBackPressed;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (mUrl != null) {
            savedInstanceState.putString(STATE_URL, mUrl);
        }

        // The query is saved only while the search view is expanded.
        if (mSearchView != null && !mSearchView.isIconified()) {
            savedInstanceState.putString(STATE_QUERY, mSearchView.getQuery().toString());
        }

        if (mTitle != null) {
            savedInstanceState.putString(STATE_TITLE, mTitle);
        }

        // This is saved even when null; onActivityCreated reads it back under the same key.
        savedInstanceState.putSerializable("CLOUDFILE", mCloudFile);

        savedInstanceState.putBoolean(STATE_IS_NEW_NOTEBOOK, mIsNewNotebook);
    }

    public void configureSearchView(Menu menu) {
        mSearchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) mSearchMenuItem.getActionView();
        mSearchView.setOnQueryTextListener(WolframCloudFileWebViewFragment.this);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setIconifiedByDefault(true);

        mShouldCallOnQueryTextChange = true;

        mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing reloads the last submitted query once and then clears it. An empty
                // query loads nothing.
                loadDocumentationUrlWithSearchQuery(mSearchQuery, false);
                mSearchQuery = "";
                return true;
            }
        });


        if (!mIsConfigurationChanged) {
            setSearchQuery(mSearchQuery);
        }
    }

    private void setSearchQuery(String query) {
        if (!(query == null) && !query.equals("")) {
            mSearchView.setIconified(false);
            mSearchMenuItem.expandActionView();
            // Passing true submits the restored query, which loads the search page again through
            // onQueryTextSubmit.
            mSearchView.setQuery(query, true);
            mSearchQuery = query;
        }
    }

    public void collapseSearchView() {
        if (mSearchMenuItem != null) {
            mShouldCallOnQueryTextChange = false;
            mSearchMenuItem.collapseActionView();
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        loadDocumentationUrlWithSearchQuery(query, false);

        if (!TextUtils.isEmpty(query)) {
            mSearchQuery = query;
        }

        // Returning false lets the SearchView carry out its default submit action as well.
        return false;
    }

    public void loadDocumentationUrlWithSearchQuery(String query, boolean loadUrlInWolframDocumentationActivity) {
        if (!TextUtils.isEmpty(query)) {
            try {
                // This requires the documentation URL to contain "cloudplatform", because indexOf
                // returns -1 otherwise. For example, ".../docs/cloudplatform/x" becomes
                // ".../docs/search/cloudplatform.html?q=a+b" for the query "a b".
                String searchUrl = WolframCloudFileWebViewActivity.getDocumentationUrlBasedOnServer().substring(0, WolframCloudFileWebViewActivity.getDocumentationUrlBasedOnServer().indexOf("cloudplatform"))
                        + "search/cloudplatform.html?q="
                        + URLEncoder.encode(query, "UTF-8");

                if (loadUrlInWolframDocumentationActivity && mActivity instanceof WolframCloudFileWebViewActivity) {
                    ((WolframCloudFileWebViewActivity) mActivity).showWolframCloudDocumentationActivity(searchUrl);
                } else {
                    loadUrl(searchUrl);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void setCookies(Activity activity) {
        mCookieSyncManager = CookieSyncManager.createInstance(activity);
        mCookieManager = CookieManager.getInstance();

        mCookieManager.setAcceptCookie(true);

        setCookiesForDiffUrls(mUrl);
    }

    private void setCookiesForDiffUrls(String url) {
        // Outside the local-host mode, the cookies are always set for the cloud URL, whatever URL
        // was passed in.
        if (!mWolframCloudApplication.isUseGenymotionLocalHostIp()) {
            url = mWolframCloudApplication.getWolframCloudUrl();
        }

        if (mCookieManager != null && url != null) {
            if (mWolframCloudApplication.getHttpCookies() != null) {
				/* copy the application's cookies into the WebView's CookieManager */
                for (int i = 0; i < mWolframCloudApplication.getHttpCookies().size(); i++) {
                    HttpCookie cookie = mWolframCloudApplication.getHttpCookies().get(i);
                    // Only the name and value are copied; the other cookie attributes are not
                    // carried over.
                    String cookieString = cookie.getName() + "=" + cookie.getValue();

                    mCookieManager.setCookie(url, cookieString);
                }

                // Nothing is copied when the application holds no cookie list.
                mCookieSyncManager.sync();
            }
        }
    }

    public CustomWebView getCustomWebView() {
        return mCustomWebView;
    }

    public void setUrlCloudFile(String url, CloudFile cloudFile) {
        mUrl = url;
        mCloudFile = cloudFile;

        // Only a file with this exact title starts the info request here. Its result comes back
        // through onEvaluatePostExecute.
        if (mCloudFile.getTitle() != null && mCloudFile.getTitle().equals("Wolfram Desktop URL")) {
            startWolframCloudEvaluateTask();
        }
    }

    public void setCloudFile(CloudFile cloudFile) {
        mCloudFile = cloudFile;
    }

    private void startWolframCloudEvaluateTask() {
        // This requests "<cloud url>files/<uuid>/info", so the uuid must already be set.
        mWolframCloudEvaluateTask = WolframCloudContentActivity.startWolframCloudEvaluateTask(new ArrayList<String>() {{
            add(mWolframCloudApplication.getWolframCloudUrl() + "files/" + mCloudFile.getUuId() + "/info");
        }}, this, mWolframCloudEvaluateTask);
    }

    public String getUrl() {
        return mCustomWebView.getUrl();
    }

    public void loadUrl(String url) {
        mCustomWebView.loadUrl(url);
    }

    private void setCookiesAndLoadUrl(String url) {
        // No cookies are set for documentation pages or while the session-expired debug flag is
        // on.
        if (!isDocumentationUrl && !mDebugServerSessionExpired) {
            if (getActivity() != null) {
                setCookies(getActivity());
            }
        }

        startTime = System.currentTimeMillis();

        loadUrl(url);
    }

    public void clearHistoryWebView() {
        mCustomWebView.clearHistory();
    }

    @Override
    public void onRefresh() {
        if (mWolframCloudApplication.isOnline()) {
            if (isServerSessionExpired(mCustomWebView.getUrl())) {
                WolframCloudContentFragment.handleServerSessionExpiry(WolframCloudFileWebViewFragment.this);
            }
        } else {
            WolframCloudContentActivity.showServerErrorDialog(getFragmentManager(), true);
        }
    }

    public void showDeleteDialogFragment() {
        WolframCloudDeleteDialogFragment wolframCloudDeleteDialogFragment = WolframCloudDeleteDialogFragment.newInstance(WolframCloudFileWebViewFragment.this, mCloudFile.getTitle());
        wolframCloudDeleteDialogFragment.setCloudFile(mCloudFile);
        wolframCloudDeleteDialogFragment.show(getFragmentManager(), CLOUD_DELETE_FRAGMENT_ID);
    }

    public void showRenameDialogFragment(boolean isTwoButtons) {
        WolframCloudRenameDialogFragment wolframCloudRenameDialogFragment = WolframCloudRenameDialogFragment.newInstance(WolframCloudFileWebViewFragment.this, mCloudFile);
        wolframCloudRenameDialogFragment.setIsTwoButtons(isTwoButtons);
        wolframCloudRenameDialogFragment.show(getFragmentManager(), CLOUD_RENAME_FRAGMENT_ID);
    }

    private void showChangingFileExtensionDialogFragment(String name, String oldFileExtension, String newFileExtension, boolean isActivityFinish) {
        WolframCloudChangingFileExtensionDialogFragment wolframCloudChangingFileExtensionDialogFragment = WolframCloudChangingFileExtensionDialogFragment.newInstance(WolframCloudFileWebViewFragment.this, name, oldFileExtension, newFileExtension);
        wolframCloudChangingFileExtensionDialogFragment.setFinishActivity(isActivityFinish);
        wolframCloudChangingFileExtensionDialogFragment.show(getFragmentManager(), CLOUD_CHANGING_FILE_EXTENSION_FRAGMENT_ID);
    }

    private void showFileNameAlreadyExistsDialogFragment() {
        WolframCloudFileNameAlreadyExistsDialogFragment wolframCloudFileNameAlreadyExistsDialogFragment = WolframCloudFileNameAlreadyExistsDialogFragment.newInstance(WolframCloudFileWebViewFragment.this);
        wolframCloudFileNameAlreadyExistsDialogFragment.show(getFragmentManager(), CLOUD_FILE_NAME_EXISTS_FRAGMENT_ID);
    }

    public void showHtmlInputFileElementDisabledDialogFragment() {
        WolframCloudHtmlInputFileElementDisabledDialogFragment wolframCloudHtmlInputFileElementDisabledDialogFragment = new WolframCloudHtmlInputFileElementDisabledDialogFragment();
        wolframCloudHtmlInputFileElementDisabledDialogFragment.show(getFragmentManager(), CLOUD_FILE_HTML_INPUT_FILE_ELEMENT_DISABLED_FRAGMENT_ID);
    }

    public void showFontSizeBottomSheet() {
        // A second tap does nothing while this sheet is already in the layout.
        if (findFontSizeBottomSheet() == null) {
            isShowFontSizeBottomSheetSelected = true;
            hideAnyKeyboard();
            // The notebook selection is cleared by selecting an empty list of elements.
            loadDismissSelectionJs();
            // Touches on the page go to the sheet layout while this sheet shows, not to the
            // WebView.
            mBottomSheetLayout.setInterceptContentTouch(true);
            RelativeLayout fontSizeBottomSheetView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.font_size_bottom_sheet_view,
                    mBottomSheetLayout, false);
            mBottomSheetLayout.showWithSheetView(fontSizeBottomSheetView, mViewTransformerFontMagnification);

            View smallerFontSizeLayout = fontSizeBottomSheetView.findViewById(R.id.smaller_fontsize_layout),
                    defaultFontSizeLayout = fontSizeBottomSheetView.findViewById(R.id.default_fontsize_layout),
                    largerFontSizeLayout = fontSizeBottomSheetView.findViewById(R.id.larger_fontsize_layout);

            smallerFontSizeLayout.setOnClickListener((View v) -> onFontSizeOption(0));

            defaultFontSizeLayout.setOnClickListener((View v) -> onFontSizeOption(1));

            largerFontSizeLayout.setOnClickListener((View v) -> onFontSizeOption(2));
        }
    }

    private void showInsertImageBottomSheet() {
        if (findInsertImageBottomSheet() == null) {
            isShowInsertImageBottomSheetSelected = true;
            hideAnyKeyboard();
            mBottomSheetLayout.setInterceptContentTouch(true);
            RelativeLayout fontSizeBottomSheetView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.insert_image_bottom_sheet_view,
                    mBottomSheetLayout, false);
            mBottomSheetLayout.showWithSheetView(fontSizeBottomSheetView, mViewTransformerInsertImage);

            View takePhotoInsertImageLayout = fontSizeBottomSheetView.findViewById(R.id.take_photo_insert_image_layout),
                    chooseImageInsertImageLayout = fontSizeBottomSheetView.findViewById(R.id.choose_image_insert_image_layout);

            takePhotoInsertImageLayout.setOnClickListener((View v) -> {
                if (!mWolframCloudApplication.canAccessCamera()) {
                    ActivityCompat.requestPermissions(mActivity, WolframCloudApplication.CAMERA_PERMISSION, 51);
                } else {
                    openCamera();
                }
            });

            chooseImageInsertImageLayout.setOnClickListener((View v) -> {
                if (!mWolframCloudApplication.canReadExternalStorage()) {
                    ActivityCompat.requestPermissions(mActivity, WolframCloudApplication.READ_EXTERNAL_STORAGE_PERMISSION, 52);
                } else {
                    pasteImageIntoNotebookFromGallery();
                }
            });
        }
    }

    public boolean hideBottomSheet() {
        boolean isBottomSheetSheetShowing = mBottomSheetLayout.isSheetShowing();
        mBottomSheetLayout.dismissSheet();
        return isBottomSheetSheetShowing;
    }

    private RelativeLayout findFontSizeBottomSheet() {
        return (RelativeLayout) mBottomSheetLayout.findViewById(R.id.font_size_bottom_sheet_view);
    }

    private RelativeLayout findInsertImageBottomSheet() {
        return (RelativeLayout) mBottomSheetLayout.findViewById(R.id.insert_image_bottom_sheet_view);
    }

    private void showInsertCellDialogFragment() {
        mWolframCloudInsertCellDialogFragment = WolframCloudInsertCellDialogFragment.newInstance(WolframCloudFileWebViewFragment.this);
        mWolframCloudInsertCellDialogFragment.show(getFragmentManager(), CLOUD_INSERT_CELL_FRAGMENT_ID);
    }

    private void showStyledTextDialogFragment() {
        mWolframCloudStyledTextDialogFragment = WolframCloudStyledTextDialogFragment.newInstance(WolframCloudFileWebViewFragment.this);
        mWolframCloudStyledTextDialogFragment.show(getFragmentManager(), CLOUD_STYLED_TEXT_FRAGMENT_ID);
    }

    private void onFontSizeOption(int option) {
        // The limits are 0.8^2 = 0.64 and 1.2^5 ≈ 2.488. From 1.0, "smaller" gives 0.8 and then
        // 0.64, and stays there. "Larger" gives 1.2, 1.44, 1.728, 2.074, 2.488, and stops there.
        float decreaseMagnificationDelta = 0.8f,
                increaseMagnificationDelta = 1.2f,
                minMagnificationLimit = (float)Math.pow(decreaseMagnificationDelta, 2),
                maxMagnificationLimit = (float) Math.pow(increaseMagnificationDelta, 5);

        switch (option) {
            case 0:
                // Options 0, 1 and 2 come from the smaller, default and larger font layouts set in
                // showFontSizeBottomSheet.
                mMagnification = Math.max(minMagnificationLimit, mMagnification * decreaseMagnificationDelta);
                break;
            case 1:
                mMagnification = 1.0f;
                break;
            case 2:
                mMagnification = Math.min(maxMagnificationLimit, mMagnification * increaseMagnificationDelta);
                break;
        }

        loadOnFontSizeJs();
    }

    @Override
    public void onInsertCellOption(int option) {
        String style = "";
        switch (option) {
            case 0:
                style = "Input";
                break;
            case 1:
                style = "WolframAlphaShort";
                break;
            case 2:
                style = "Text";
                break;
            case 3:
                // Option 3 opens the styled-text dialog instead. The style stays empty, so nothing
                // is inserted here.
                showStyledTextDialogFragment();
                break;
        }

        if (!style.isEmpty()) {
            loadInsertCell(style);
        }
    }

    /**
     * Every caller passes a fixed style name. The style is placed inside a single-quoted
     * JavaScript string.
     */
    private void loadInsertCell(String style) {
        String onInsertCellOptionJs = "javascript: var onInsertCellMessage = "
                + "{ 'api': 'notebook', 'version': 1, 'rid': 'INSERT_CELL_OPTION', 'command': 'insertCellAtCursor', 'style': '" + style + "'}; window.postMessage(onInsertCellMessage, '*');";
        loadUrl(onInsertCellOptionJs);
    }

    @Override
    public void onCancelInsertCellDialog() {

    }

    @Override
    public void onStyledTextOption(int option) {
        String style = "";
        switch (option) {
            case 0:
                style = "Title";
                break;
            case 1:
                style = "Chapter";
                break;
            case 2:
                style = "Subchapter";
                break;
            case 3:
                style = "Section";
                break;
            case 4:
                style = "Subsection";
                break;
            case 5:
                style = "Subsubsection";
                break;
        }

        if (!style.isEmpty()) {
            String onInsertCellOptionJs = "javascript: var onInsertCellMessage = "
                    + "{ 'api': 'notebook', 'version': 1, 'rid': 'INSERT_CELL_OPTION', 'command': 'insertCellAtCursor', 'style': '" + style + "'}; window.postMessage(onInsertCellMessage, '*');";
            loadUrl(onInsertCellOptionJs);
        }
    }

    @Override
    public void onCancelStyledTextDialog() {
        showInsertCellDialogFragment();
    }

    @Override
    public void onDeletePostExecute(String result) {
        if (result.equals("")) {
            WolframCloudContentActivity.showServerErrorDialog(getFragmentManager(), true);
        }

        // On success, the uuid of the deleted file goes back with result code 13.
        if (result.contains(mWolframCloudApplication.getString(R.string.error_message))) {
            WolframCloudContentActivity.showServerErrorDialog(getFragmentManager(), false);
        } else {
            Intent intent = new Intent();
            intent.putExtra("CLOUD_FILE_UUID", mCloudFile.getUuId());
            intent.putExtra("IS_APP_KILLED_AND_RESTARTED", mIsAppKilledAndRestarted);
            mActivity.setResult(13, intent);
            mActivity.finish();
        }
    }

    @Override
    public void onRenameButtonChangingFileExtension(String name, String currentFileExtension, String newFileExtension, boolean isActivityFinish) {
        showChangingFileExtensionDialogFragment(name, currentFileExtension, newFileExtension, isActivityFinish);
    }

    @Override
    public void onRenameButtonFileNameAlreadyExists() {
        showFileNameAlreadyExistsDialogFragment();
    }

    @Override
    public void onRenameDialogCancel() {

    }

    @Override
    public void onChangingFileExtensionDialogButton(boolean isPositiveButton, String name, boolean isActivityFinish) {
        if (isPositiveButton) {
            WolframCloudRenameDialogFragment.renameCloudFile(name, mActivity, mCloudFile, WolframCloudFileWebViewFragment.this, isActivityFinish);
        } else {
            showRenameDialogFragment(true);
        }
    }

    @Override
    public void onFileNameAlreadyExistsDialogRetryButton() {
        showRenameDialogFragment(true);
    }

    @Override
    public void onRenamePostExecute(String result, String name, boolean isPutRequest, boolean isActivityFinish) {
        if (result.contains(mWolframCloudApplication.getString(R.string.error_message))) {
            // Only this exact error body is treated as a name clash. Any other error shows the
            // generic server error dialog.
            if (result.equals("{\"errorMsg\":\"File " + name + " already exists.\"}")) {
                onRenameButtonFileNameAlreadyExists();
            } else {
                WolframCloudContentActivity.showServerErrorDialog(getFragmentManager(), false);
            }
        } else {
            mCloudFile.setName(name);
            setActivityTitle(name);

            // The intent is kept so that a later back press returns the rename, not a plain
            // result.
            mRenameCloudFileIntent = new Intent();
            mRenameCloudFileIntent.putExtra("CLOUD_FILE_UUID", mCloudFile.getUuId());
            mRenameCloudFileIntent.putExtra("CLOUD_FILE_NEW_FILENAME", name);
            mRenameCloudFileIntent.putExtra("CLOUD_FILE_IS_PUT_REQUEST", isPutRequest);
            mRenameCloudFileIntent.putExtra("IS_APP_KILLED_AND_RESTARTED", mIsAppKilledAndRestarted);
            mActivity.setResult(16, mRenameCloudFileIntent);

            if (isActivityFinish) {
                mActivity.finish();
            }
        }
    }

    private void setActivityTitle(String title) {
        if (mActivity instanceof WolframCloudFileWebViewActivity) {
            ((WolframCloudFileWebViewActivity)mActivity).setTitleActionBar(title);
        } else if (mActivity instanceof WolframCloudContentActivity) {
            ((WolframCloudContentActivity)mActivity).setTitleActionBar(title);
        }

        mTitle = title;
    }

    public void setActivityTitle() {
        if (mActivity instanceof WolframCloudFileWebViewActivity) {
            ((WolframCloudFileWebViewActivity)mActivity).setTitleActionBar(mTitle);
        } else if (mActivity instanceof WolframCloudContentActivity) {
            ((WolframCloudContentActivity)mActivity).setTitleActionBar(mTitle);
        }
    }


    public void onPressBackButtonUpButton() {
        Activity activity = mActivity;

        String extension = "";

        if (mCloudFile != null && mCloudFile.getExt() != null && !mCloudFile.getExt().equals("")) {
            extension += "." + mCloudFile.getExt();
        }


        // A new notebook still shows the italic "unnamed" title. SpannableString.toString drops
        // the span, so the plain string comparison matches.
        if (mCloudFile != null && mActivity instanceof WolframCloudFileWebViewActivity && ((WolframCloudFileWebViewActivity) mActivity).getTitleActionBar().toString().equals(mWolframCloudApplication.getString(R.string.unnamed))) {
            // If loading has finished, or the text still reads "loading" rather than "creating",
            // the user is asked to name the notebook. The rename dialog is shown without its
            // second button.
            if ((mProgressBar != null && mProgressBar.getVisibility() == View.GONE)
            || (mLoadingCloudFileTextView.getText().equals(mWolframCloudApplication.getString(R.string.loading)))) {
                showRenameDialogFragment(false);
            } else {
                setIsAppKilledAndRestartedDataAndFinishActivity(activity);
            }
        } else if (mWolframCloudApplication.isOnline() && isNotebook() && !isServerSessionExpired(mCustomWebView.getUrl()) && webViewInterface.isInitialSelectionMessage && !mCustomWebView.canGoBack()) {
            // The activity is finished only in storeNotebookState(int), once the page answers with
            // the scroll position under this rid.
            storeNotebookState();
        } else {
            setIsAppKilledAndRestartedDataAndFinishActivity(activity);
        }
    }

    private void storeNotebookState() {
        loadGetScrollJs("GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE");
    }

    public void storeNotebookState(int scrollPositionTop) {
        NotebookState notebookState = new NotebookState(scrollPositionTop, mMagnification, mCloudFile.getUuId());
        mWolframCloudApplication.setPreviousNotebookState(notebookState);

        setIsAppKilledAndRestartedDataAndFinishActivity(mActivity);
    }

    private void setIsAppKilledAndRestartedDataAndFinishActivity(Activity activity) {
        Intent intent;
        // After a rename, its intent and result code 16 are kept. Otherwise result code 4000 is
        // set with a new intent.
        if (mRenameCloudFileIntent != null) {
            intent = mRenameCloudFileIntent;
        } else {
            intent = new Intent();
            activity.setResult(4000, intent);
        }

        // The extra is added after setResult. It still reaches the caller, because the activity
        // holds the same Intent object until finish().
        intent.putExtra("IS_APP_KILLED_AND_RESTARTED", mIsAppKilledAndRestarted);

        activity.finish();
    }

    public void applyNotebookState() {
        NotebookState notebookState = (NotebookState) mWolframCloudApplication.getPreviousNotebookState();
        // A saved state is applied only to the notebook it was taken from; any other notebook
        // clears it.
        if (notebookState != null && notebookState.uuId.equals(mCloudFile.getUuId())) {
            mMagnification = notebookState.magnification;
            loadOnFontSizeJs();

            // A scroll position of 0 sends no scroll message.
            if (notebookState.scrollPositionTop != 0) {
                loadSetScrollJs(notebookState.scrollPositionTop);
            }
        } else {
            // If notebook has changed since previous entry, then set application's NotebookState to null
            mWolframCloudApplication.setPreviousNotebookState(null);
        }
    }

    public void showRaft(String raftType, List<String> moveSelectionDirections,
                         NotebookMessageResponse notebookGetElementsMessageResponse) {
        if (raftType.equals(CELL_INSERTION_RAFT_TYPE)) {
            // When the same raft is already showing, only its buttons are updated, and only if the
            // directions changed. List.equals is order-sensitive, so the same directions in
            // another order also count as a change.
            if (mBottomSheetLayout.isSheetShowing() && mBottomSheetLayout.getSheetView().findViewById(R.id.cell_insertion_raft) != null) {
                if (mMoveSelectionDirections != null && !mMoveSelectionDirections.equals(moveSelectionDirections)) {
                    mMoveSelectionDirections = moveSelectionDirections;
                    updateCellInsertionRaftButtons(moveSelectionDirections);
                }
            } else if (!mBottomSheetLayout.isSheetShowing() ||
                    mBottomSheetLayout.isSheetShowing() && mBottomSheetLayout.getSheetView().findViewById(R.id.cell_insertion_raft) == null) {
                hideAnyKeyboard();
                showCellInsertionRaft();
                updateCellInsertionRaftButtons(moveSelectionDirections);
                mMoveSelectionDirections = moveSelectionDirections;
            }
        } else if (raftType.equals(CELL_SELECTION_RAFT_TYPE)) {
            if (mBottomSheetLayout.isSheetShowing() && mBottomSheetLayout.getSheetView().findViewById(R.id.cell_selection_raft) != null) {
                // The selection raft is also updated when the group elements or the evaluatable
                // state changed.
                if ((mMoveSelectionDirections != null && !mMoveSelectionDirections.equals(moveSelectionDirections))
                || (mNotebookGetElementsMessageResponse != null && !mNotebookGetElementsMessageResponse.getElements().equals(notebookGetElementsMessageResponse.getElements()))
                || mIsSelectedCellEvaluatable != webViewInterface.isSelectedCellEvaluatable) {
                    mMoveSelectionDirections = moveSelectionDirections;
                    mNotebookGetElementsMessageResponse = notebookGetElementsMessageResponse;
                    mIsSelectedCellEvaluatable = webViewInterface.isSelectedCellEvaluatable;
                    updateCellSelectionRaftButtons(moveSelectionDirections, notebookGetElementsMessageResponse);
                }
            } else if (!mBottomSheetLayout.isSheetShowing() ||
                    mBottomSheetLayout.isSheetShowing() && mBottomSheetLayout.getSheetView().findViewById(R.id.cell_selection_raft) == null) {
                hideAnyKeyboard();
                showCellSelectionRaft();
                updateCellSelectionRaftButtons(moveSelectionDirections, notebookGetElementsMessageResponse);
                mMoveSelectionDirections = moveSelectionDirections;
            }
        }
    }

    public void showCellInsertionRaft() {
        RelativeLayout cellInsertionRaftBottomSheetView = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.cell_insertion_raft,
                mBottomSheetLayout, false);
        mBottomSheetLayout.showWithSheetView(cellInsertionRaftBottomSheetView, mViewTransformerRaft);
        // Rafts leave content touches to the WebView so the notebook stays usable under them. The
        // font and image sheets set this to true instead.
        mBottomSheetLayout.setInterceptContentTouch(false);
        mCustomWebView.requestFocus();

        mNewCellInsertCellInsertionRaftButton = cellInsertionRaftBottomSheetView.findViewById(R.id.new_cell_insert_cell_insertion_raft_button);
        mInputCellInsertCellInsertionRaftButton = cellInsertionRaftBottomSheetView.findViewById(R.id.input_cell_insert_cell_insertion_raft_button);
        mPasteCellInsertionRaftButton = cellInsertionRaftBottomSheetView.findViewById(R.id.paste_cell_insertion_raft_button);
        mLeftCellInsertionRaftButton = (ImageButton) cellInsertionRaftBottomSheetView.findViewById(R.id.left_cell_insertion_raft_button);
        mRightCellInsertionRaftButton = (ImageButton) cellInsertionRaftBottomSheetView.findViewById(R.id.right_cell_insertion_raft_button);
        mUpCellInsertionRaftButton = (ImageButton) cellInsertionRaftBottomSheetView.findViewById(R.id.up_cell_insertion_raft_button);
        mDownCellInsertionRaftButton = (ImageButton) cellInsertionRaftBottomSheetView.findViewById(R.id.down_cell_insertion_raft_button);

        mNewCellInsertCellInsertionRaftButton.setOnClickListener(v -> handleNavigateInsertCellKeyPressFragment());

        // The input-cell button is shown on every device size except "Phone".
        if (!mWolframCloudApplication.getDeviceSize(mActivity).equals("Phone")) {
            mInputCellInsertCellInsertionRaftButton.setVisibility(View.VISIBLE);
        }

        mInputCellInsertCellInsertionRaftButton.setOnClickListener(v -> handleNavigateInputCellKeyPressFragment());

        mPasteCellInsertionRaftButton.setOnClickListener(v -> handleNavigatePasteKeyPressFragment());
        mLeftCellInsertionRaftButton.setOnClickListener(v -> handleNavigateLeftKeyPressFragment());
        mRightCellInsertionRaftButton.setOnClickListener(v -> handleNavigateRightKeyPressFragment());
        mUpCellInsertionRaftButton.setOnClickListener(v -> handleNavigateUpKeyPressFragment(CELL_INSERTION_RAFT_TYPE));
        mDownCellInsertionRaftButton.setOnClickListener(v -> handleNavigateDownKeyPressFragment(CELL_INSERTION_RAFT_TYPE));
    }

    private void updateCellInsertionRaftButtons(List<String> moveSelectionDirections) {
        // The insertion raft maps "in" to the left button, "out" to the right, and "up" and "down"
        // to the vertical buttons. These must match the directions sent by the handleNavigate
        // methods.
        if (moveSelectionDirections.contains("in")) {
            mLeftCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_left_raft));
            mLeftCellInsertionRaftButton.setEnabled(true);
        } else {
            mLeftCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_left_inactive_raft));
            mLeftCellInsertionRaftButton.setEnabled(false);
        }

        if (moveSelectionDirections.contains("out")) {
            mRightCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_right_raft));
            mRightCellInsertionRaftButton.setEnabled(true);
        } else {
            mRightCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_right_inactive_raft));
            mRightCellInsertionRaftButton.setEnabled(false);
        }

        if (moveSelectionDirections.contains("up")) {
            mUpCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_up_raft));
            mUpCellInsertionRaftButton.setEnabled(true);
        } else {
            mUpCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_up_inactive_raft));
            mUpCellInsertionRaftButton.setEnabled(false);
        }

        if (moveSelectionDirections.contains("down")) {
            mDownCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_down_raft));
            mDownCellInsertionRaftButton.setEnabled(true);
        } else {
            mDownCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_down_inactive_raft));
            mDownCellInsertionRaftButton.setEnabled(false);
        }
    }

    private void showCellSelectionRaft() {
        RelativeLayout cellSelectionRaftBottomSheetView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.cell_selection_raft,
                mBottomSheetLayout, false);
        mBottomSheetLayout.showWithSheetView(cellSelectionRaftBottomSheetView, mViewTransformerRaft);
        mBottomSheetLayout.setInterceptContentTouch(false);

        mCutCellSelectionRaftButton = cellSelectionRaftBottomSheetView.findViewById(R.id.cut_cell_selection_raft_button);
        mOpenCloseGroupCellSelectionRaftButton = (Button) cellSelectionRaftBottomSheetView.findViewById(R.id.open_close_group_cell_selection_raft_button);
        mEvaluateCellSelectionRaftButton = cellSelectionRaftBottomSheetView.findViewById(R.id.evaluate_cell_selection_raft_button);
        mEvaluateCellSelectionRaftTextView = cellSelectionRaftBottomSheetView.findViewById(R.id.evaluate_cell_selection_raft_textview);
        mPasteCellSelectionRaftButton = cellSelectionRaftBottomSheetView.findViewById(R.id.paste_cell_selection_raft_button);
        mCopyCellSelectionRaftButton = cellSelectionRaftBottomSheetView.findViewById(R.id.copy_cell_selection_raft_button);
        mLeftCellSelectionRaftButton = (ImageButton) cellSelectionRaftBottomSheetView.findViewById(R.id.left_cell_selection_raft_button);
        mRightCellSelectionRaftButton = (ImageButton) cellSelectionRaftBottomSheetView.findViewById(R.id.right_cell_selection_raft_button);
        mUpCellSelectionRaftButton = (ImageButton) cellSelectionRaftBottomSheetView.findViewById(R.id.up_cell_selection_raft_button);
        mDownCellSelectionRaftButton = (ImageButton) cellSelectionRaftBottomSheetView.findViewById(R.id.down_cell_selection_raft_button);

        mCutCellSelectionRaftButton.setOnClickListener(v -> handleNavigateCutKeyPressFragment());
        mOpenCloseGroupCellSelectionRaftButton.setOnClickListener(v -> handleNavigateOpenCloseGroupKeyPressFragment());
        mEvaluateCellSelectionRaftButton.setOnClickListener(v -> handleEvaluationKeyPressFragment());
        mPasteCellSelectionRaftButton.setOnClickListener(v -> handleNavigatePasteKeyPressFragment());
        mCopyCellSelectionRaftButton.setOnClickListener(v -> handleNavigateCopyKeyPressFragment());
        mLeftCellSelectionRaftButton.setOnClickListener(v -> handleNavigateLeftKeyPressFragment());
        mRightCellSelectionRaftButton.setOnClickListener(v -> handleNavigateRightKeyPressFragment());
        mUpCellSelectionRaftButton.setOnClickListener(v -> handleNavigateUpKeyPressFragment(CELL_SELECTION_RAFT_TYPE));
        mDownCellSelectionRaftButton.setOnClickListener(v -> handleNavigateDownKeyPressFragment(CELL_SELECTION_RAFT_TYPE));
    }

    private void updateTextOpenCloseGroupCellSelectionRaftButton(boolean isClosed) {
        if (isClosed) {
            mOpenCloseGroupCellSelectionRaftButton.setText(R.string.open_group);
        } else {
            mOpenCloseGroupCellSelectionRaftButton.setText(R.string.close_group);
        }
    }

    private void updateCellSelectionRaftButtons(List<String> moveSelectionDirections,
                                                NotebookMessageResponse notebookGetElementsMessageResponse) {
        // An empty group disables the button and shows "open". A null response leaves the text as
        // it is but enables the button.
        if (notebookGetElementsMessageResponse != null && notebookGetElementsMessageResponse.getElements().isEmpty()) {
            mOpenCloseGroupCellSelectionRaftButton.setEnabled(false);
            updateTextOpenCloseGroupCellSelectionRaftButton(true);
        } else {
            mOpenCloseGroupCellSelectionRaftButton.setEnabled(true);
        }

        if (notebookGetElementsMessageResponse != null && !notebookGetElementsMessageResponse.getElements().isEmpty()) {
            updateTextOpenCloseGroupCellSelectionRaftButton(notebookGetElementsMessageResponse.getIsClosed());
        }

        if (webViewInterface.isSelectedCellEvaluatable) {
            mEvaluateCellSelectionRaftButton.setEnabled(true);
            mEvaluateCellSelectionRaftTextView.setEnabled(true);
        } else {
            mEvaluateCellSelectionRaftButton.setEnabled(false);
            mEvaluateCellSelectionRaftTextView.setEnabled(false);
        }

        // The selection raft uses "previous" and "next" for its vertical buttons, where the
        // insertion raft uses "up" and "down".
        if (moveSelectionDirections.contains("in")) {
            mLeftCellSelectionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_left_raft));
            mLeftCellSelectionRaftButton.setEnabled(true);
        } else {
            mLeftCellSelectionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_left_inactive_raft));
            mLeftCellSelectionRaftButton.setEnabled(false);
        }

        if (moveSelectionDirections.contains("out")) {
            mRightCellSelectionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_right_raft));
            mRightCellSelectionRaftButton.setEnabled(true);
        } else {
            mRightCellSelectionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_right_inactive_raft));
            mRightCellSelectionRaftButton.setEnabled(false);
        }

        if (moveSelectionDirections.contains("previous")) {
            mUpCellSelectionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_up_raft));
            mUpCellSelectionRaftButton.setEnabled(true);
        } else {
            mUpCellSelectionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_up_inactive_raft));
            mUpCellSelectionRaftButton.setEnabled(false);
        }

        if (moveSelectionDirections.contains("next")) {
            mDownCellSelectionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_down_raft));
            mDownCellSelectionRaftButton.setEnabled(true);
        } else {
            mDownCellSelectionRaftButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.arrow_down_inactive_raft));
            mDownCellSelectionRaftButton.setEnabled(false);
        }
    }

    public void showKeyboard(String keyboardType) {
        if (mWolframCloudApplication.isCustomKeyboardWebView()) {
            showWCKeyboard(keyboardType);
        }
    }

    private void showWCKeyboard(String keyboardType) {
        makeKeyboardView(keyboardType);

        // The keyboard is added only when it is not in the layout yet. An existing one was already
        // reconfigured in makeKeyboardView.
        if (findWCKeyboard() == null) {
            slideOutWCKeyboard();
        }
    }

    private void makeKeyboardView(String keyboardType) {
        mWolframCloudKeyboardPairView = findWCKeyboard();

        // There are three cases: no keyboard yet, so one is inflated; a different type, so it is
        // reset, measured again and the page shifted for the new height; or only the evaluatable
        // state changed, so just the upper row is rebuilt.
        if (mWolframCloudKeyboardPairView == null) {
            inflateWCKeyboard(keyboardType);
        } else if (!mWolframCloudKeyboardPairView.keyboardType.equals(keyboardType)) {
            mWolframCloudKeyboardPairView.initialize();
            mWolframCloudKeyboardPairView.setKeyboardPairViewParams(keyboardType, webViewInterface.isSelectedCellEvaluatable);
            resetMeasureKeyboardView();
            setTopMarginScrollWebView(true);
        } else if (mWolframCloudKeyboardPairView.isSelectedCellEvaluatable != webViewInterface.isSelectedCellEvaluatable) {
            mWolframCloudKeyboardPairView.setKeyboardPairViewParams(keyboardType, webViewInterface.isSelectedCellEvaluatable);
            mWolframCloudKeyboardPairView.resetWolframCloudUpperKeyboardView();
        }
    }

    private WolframCloudKeyboardPairView inflateWCKeyboard(String keyboardType) {
        mWolframCloudKeyboardPairView = WolframCloudKeyboardPairView.createFromXML(mActivity, mWebContentView);
        mWolframCloudKeyboardPairView.initialize();
        mWolframCloudKeyboardPairView.setKeyboardPairViewParams(keyboardType, webViewInterface.isSelectedCellEvaluatable);
        mWolframCloudKeyboardPairView.setTargetView(mCustomWebView);
        return mWolframCloudKeyboardPairView;
    }

    private void resetMeasureKeyboardView() {
        // The measured height read by expandEmptyView and setTopMarginScrollWebView comes from
        // this measure pass.
        mWolframCloudKeyboardPairView.resetKeyboard();

		/* Measure the keyboard again so its height is
		 * known before it is laid out
		 */
        mWolframCloudKeyboardPairView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    private boolean hideWCKeyboard() {
        boolean isSheetShowing = false;
        WolframCloudKeyboardPairView customKeyboardPairView = findWCKeyboard();

        if (customKeyboardPairView != null) {
            customKeyboardPairView.dismissFunctionTemplatesDocumentationPopupWindow();

            if (customKeyboardPairView.keyboardType.equals(FORM_KEYBOARD_TYPE) || customKeyboardPairView.keyboardType.equals(NOTEBOOK_KEYBOARD_TYPE)) {
                // The page is told its editor lost focus only for the keyboard types tied to an
                // editor.
                webViewInterface.onEditorBlurHandler(true);
            }

            mEmptyView.setVisibility(View.GONE);
            customKeyboardPairView.startAnimation(mHideKeyboardAnimationSet);

            // This returns true only when a custom keyboard was present and has been removed.
            mWebContentView.removeView(customKeyboardPairView);
            isSheetShowing = true;
        }
        return isSheetShowing;
    }

    public boolean hideAnyKeyboard() {
        boolean isKeyboardHidden = false;

        if (mWolframCloudApplication.isCustomKeyboardWebView()) {
            isKeyboardHidden = hideWCKeyboard();
        } else {
            mWolframCloudApplication.hideSystemKeyboard(mActivity, null);
            // The system keyboard path always reports true, whether a keyboard was showing or not.
            isKeyboardHidden = true;
        }

        return isKeyboardHidden;
    }

    private void slideOutWCKeyboard() {
        // A keyboard and a bottom sheet are never shown together. The keyboard must also be
        // measured before expandEmptyView reads its measured height.
        hideBottomSheet();
        resetMeasureKeyboardView();
        expandEmptyView();
        mWolframCloudKeyboardPairView.setLayoutAnimation(mShowKeyboardLayoutAnimationController);
        // mShowKeyboardParams and the animation controller are created in onPageFinished, so this
        // requires a page to have finished loading.
        mWebContentView.addView(mWolframCloudKeyboardPairView, mShowKeyboardParams);
        // This runs after the slide-in animation of the same length. It uses the height measured
        // by resetMeasureKeyboardView above.
        mHandler.postDelayed(() -> setTopMarginScrollWebView(true), mWCKeyboardAnimationDuration);
    }

    private void expandEmptyView() {
        // The empty view grows to the keyboard's height, reserving that space under the page.
        final int targetHeight = mWolframCloudKeyboardPairView.getMeasuredHeight();

        mEmptyView.getLayoutParams().height = 0;
        mEmptyView.setVisibility(View.VISIBLE);

        Animation expandAnimation = new Animation() {
            @Override
            protected void applyTransformation(float timeValue, Transformation t) {
                // The final frame sets the exact height, because truncation would otherwise give,
                // for example, 599 for a target of 600 at t = 0.999. At t = 0.5 the height is 300.
                mEmptyView.getLayoutParams().height = timeValue == 1
                        ? targetHeight
                        : (int) (targetHeight * timeValue);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        expandAnimation.setDuration(mWCKeyboardAnimationDuration);
        mEmptyView.startAnimation(expandAnimation);
    }

    private void collapseEmptyView() {
        final int initialHeight = mEmptyView.getMeasuredHeight();

        Animation collapseAnimation = new Animation() {
            @Override
            protected void applyTransformation(float timeValue, Transformation t) {
                if (timeValue == 1) {
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    // For example, an initial height of 600 at t = 0.25 gives 600 - 150 = 450. At
                    // the end the view is set to GONE instead of height 0.
                    mEmptyView.getLayoutParams().height = initialHeight - (int) (initialHeight * timeValue);
                    mEmptyView.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // This is 200 - 190 = 10 ms, much shorter than the 200 ms used to expand.
        collapseAnimation.setDuration(mWCKeyboardAnimationDuration - 190);
        mEmptyView.startAnimation(collapseAnimation);
    }

    public void setTopMarginScrollWebView(boolean isKeyboardShowing) {
        if (isKeyboardShowing) {
            // cellPositionTo - Form keyboard is smaller in height than Notebook keyboard, so Form's Y movement while Keyboard is showing will be smaller than the one with a Notebook
            int cellPositionTo = mWolframCloudKeyboardPairView.keyboardType.equals(FORM_KEYBOARD_TYPE) ? 85 : 90;
            // cursorPositionTop is in CSS pixels and is scaled by density to device pixels. For a
            // notebook at top 400 with density 2, this gives (400 + 90) * 2 = 980.
            double cellPositionDistance = (webViewInterface.cursorPositionTop + cellPositionTo) * mWolframCloudApplication.getDisplayMetrics(mActivity).density;
            int customKeyboardPairViewHeight = mWolframCloudKeyboardPairView.getMeasuredHeight();

            // Continuing the example: with a WebView 1600 high and a keyboard 700 high, 900 stays
            // visible, so 980 - 900 = 80 and the page shifts up by 80.
            int yMovement = (int) (cellPositionDistance - (mCustomWebViewHeight - customKeyboardPairViewHeight));       // Y movement that keeps the focused cell's cursor above the keyboard

            // When the cursor is already above the keyboard, nothing is called and any earlier top
            // margin stays in place.
            if (yMovement > 0) {
                moveWebViewInYDirection(yMovement);
            }
        } else {
            moveWebViewInYDirection(0);
        }
    }

    private void moveWebViewInYDirection(int yMovement) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCustomWebViewLinearLayout.getLayoutParams();

        // Nothing is laid out again when both the requested and the current offset are 0. A
        // negative top margin moves the WebView container up.
        if (yMovement != 0 || layoutParams.topMargin != 0) {
            layoutParams.topMargin = -yMovement;
            mCustomWebViewLinearLayout.setLayoutParams(layoutParams);

            if (!isNotebook() && yMovement == 0) {
                // For non-notebook pages, the scroll position is restored 500 ms after the offset
                // returns to 0.
                mHandler.postDelayed(() -> mCustomWebView.setScrollY(webViewInterface.scrollPositionTop), 500);
            }
        }
    }

    private WolframCloudKeyboardPairView findWCKeyboard() {
        return (WolframCloudKeyboardPairView) mBottomSheetLayout.findViewById(R.id.keyboard_pair_view);
    }

    private void setKeyboardParamsAnimation() {
        mShowKeyboardParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
		// The keyboard is pinned to the bottom of mWebContentView.
		mShowKeyboardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Slide the keyboard in from the bottom
		AnimationSet showWCKeyboardAnimationSet = new AnimationSet(true);
		// This starts one parent height below its place and slides up to it. The hide animation
		// below runs the reverse way.
		Animation showWCKeyboardAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f
		);
		showWCKeyboardAnimation.setDuration(mWCKeyboardAnimationDuration);
		showWCKeyboardAnimation.setInterpolator(new DecelerateInterpolator());
        showWCKeyboardAnimationSet.addAnimation(showWCKeyboardAnimation);

        // Create a LayoutAnimationController with the above Animation Set
        mShowKeyboardLayoutAnimationController = new LayoutAnimationController(showWCKeyboardAnimationSet, 0.0f);

		// Slide the keyboard out to the bottom
        mHideKeyboardAnimationSet = new AnimationSet(true);
		Animation hideWCKeyboardAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f
		);
        hideWCKeyboardAnimation.setDuration(mWCKeyboardAnimationDuration);
		hideWCKeyboardAnimation.setInterpolator(new AccelerateInterpolator());
        mHideKeyboardAnimationSet.addAnimation(hideWCKeyboardAnimation);
    }

    public void evaluateAll() {
        // This calls the page's document interface directly instead of posting a message.
        String onEvaluateAllJs = "javascript: documentInterface.evaluateAll();";
        loadUrl(onEvaluateAllJs);
    }

    public void abortEvaluation() {
        // All notebook commands in this class go to the page through window.postMessage. The 'rid'
        // value distinguishes callers that send the same command, for example getScrollPosition
        // with different rids from loadGetScrollJs.
        String abortEvaluationJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'ABORT_EVALUATION', 'command': 'abortEvaluation'};"
                + "window.postMessage(messageData, '*');";
        loadUrl(abortEvaluationJs);
    }

    public void handleEvaluationKeyPressFragment() {
        String onEvaluationKeyJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'EVALUATE_SELECTION', 'command': 'evaluateSelection'};"
                + "window.postMessage(messageData, '*');";
        loadUrl(onEvaluationKeyJs);
    }

    public void handleInsertImageKeyPressFragment() {
        showInsertImageBottomSheet();
    }

    public void handleWolframAlphaKeyPressFragment() {
        isCtrlEqualKeyPress = true;
        String onWolframAlphaKeyJs = "javascript: var editor = documentInterface.getCurrentEditor(); if(editor) editor.insertCtrlEqual();";
        loadUrl(onWolframAlphaKeyJs);
    }

    public void handleNonAsciiKeyPressFragment(String text) {
        String onWolframAlphaKeyJs = "";

        if (isNotebook()) {
            onWolframAlphaKeyJs = "javascript: var editor = documentInterface.getCurrentEditor(); if(editor) editor.insertTextAtCursor('" + text + "');";
        }

        loadUrl(onWolframAlphaKeyJs);
    }

    public void handleNavigateInsertCellKeyPressFragment() {
        hideAnyKeyboard();
        showInsertCellDialogFragment();
    }

    private void handleNavigateInputCellKeyPressFragment() {
        hideAnyKeyboard();
        loadInsertCell("Input");
    }

    public void handleNavigateOpenCloseGroupKeyPressFragment() {
        if (webViewInterface.selectedGroupId != null) {
            // The command is chosen from the current state, so a closed group is opened. The local
            // state is then flipped at once, without waiting for a reply from the page.
            String navigateOpenCloseGroupKeyPressJs = "javascript:"
                    + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_OPEN_CLOSE_GROUP', 'command': '" + (webViewInterface.notebookGetElementsMessageResponse.getIsClosed() ? "openGroup" : "closeGroup")
                    + "', 'groupId' : '" + webViewInterface.selectedGroupId
                    + "' };"
                    + "window.postMessage(messageData, '*');";
            loadUrl(navigateOpenCloseGroupKeyPressJs);
            webViewInterface.notebookGetElementsMessageResponse.setIsClosed(!webViewInterface.notebookGetElementsMessageResponse.getIsClosed());
            updateTextOpenCloseGroupCellSelectionRaftButton(webViewInterface.notebookGetElementsMessageResponse.getIsClosed());
        }
    }

    public void handleNavigateEvaluationKeyPressFragment() {
        if (webViewInterface.selectedCellId != null) {
            String navigateEvaluationKeyPressJs = "javascript:"
                    + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_EVALUATION', 'command': 'evaluateCell', 'cellId' : '" + webViewInterface.selectedCellId
                    + "' };"
                    + "window.postMessage(messageData, '*');";
            loadUrl(navigateEvaluationKeyPressJs);
        }
    }

    public void handleNavigateCopyKeyPressFragment() {
        String copyTextJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_COPY_TEXT', 'command': 'copyData'};"
                + "window.postMessage(messageData, '*');";
        loadUrl(copyTextJs);
    }

    public void handleNavigateCutKeyPressFragment() {
        String cutTextJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_CUT_TEXT', 'command': 'cutData'};"
                + "window.postMessage(messageData, '*');";
        loadUrl(cutTextJs);
    }

    public void handleNavigatePasteKeyPressFragment() {
        ClipData clipData = clipboardManager.getPrimaryClip();

        if (clipData != null) {
            String pasteTextJs = "";
            // Only the first clip item is used; any others are ignored.
            ClipData.Item item = clipData.getItemAt(0);

            if (clipData.getDescription() != null && clipData.getDescription().getLabel() != null) {
                // Cell data is pasted only when the clip carries the "CutCopyData" label and the
                // copied JSON is still held. Otherwise the text of the first clip item is pasted,
                // and a clip with no text sends nothing.
                if (clipData.getDescription().getLabel().equals("CutCopyData") && webViewInterface.cutCopyJsonObjectData != null) {
                    pasteTextJs = getPasteJsonDataCommand();
                } else if (item.getText() != null) {
                    pasteTextJs = getPasteTextCommand(item);
                }
            } else if (item.getText() != null) {
                pasteTextJs = getPasteTextCommand(item);
            }

            if (!pasteTextJs.equals("")) {
                loadUrl(pasteTextJs);
            }
        }
    }

    private String getPasteJsonDataCommand() {
        String pasteTextJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_PASTE_TEXT', 'command': 'pasteData', 'json' : " + webViewInterface.cutCopyJsonObjectData
                + " };"
                + "window.postMessage(messageData, '*');";
        // The copied JSON is used only once. A second paste of the same clip falls back to its
        // plain text.
        webViewInterface.cutCopyJsonObjectData = null;
        return pasteTextJs;
    }

    private String getPasteTextCommand(ClipData.Item item) {
        // Escape backslashes first so the text cannot end the JavaScript string literal
        String text = item.getText().toString().replace("\\", "\\\\");

        // Quotes are escaped after backslashes, and the order matters. For the text a'b\ the steps
        // give a'b\\ and then a\'b\\. Escaping quotes first would turn ' into \' and then into
        // \\', which ends the JavaScript string early.
        if (text.contains("'")) {
            text = text.replace("'", "\\'");
        }

        String pasteTextJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_PASTE_TEXT', 'command': 'pasteData', 'text' : '" + text
                + "' };"
                + "window.postMessage(messageData, '*');";
        return pasteTextJs;
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, 7000);
    }

    public void pasteImageIntoNotebookFromGallery() {
        // This reuses the page's file chooser with a callback of its own. Only the first URI is
        // used, and a null array (cancel or parse failure) inserts nothing.
        openFileChooserDialog(null, (Uri[] uri) -> {
            if (uri != null) {
                pasteImageIntoNotebook(decodeSampledBitmapFromUri(uri[0]));
            }
        });
    }

    private Bitmap decodeSampledBitmapFromUri(Uri uri) {
        final int REQUIRED_SIZE = 300;

        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream = mActivity.getContentResolver().openInputStream(uri);

            // Decode image size only
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, and the stream is opened again below
            // because that pass has consumed it. If the URI cannot be opened, the method returns
            // null, which pasteImageIntoNotebook ignores.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            // Decode with inSampleSize
            options.inSampleSize = calculateInSampleSize(options, REQUIRED_SIZE, REQUIRED_SIZE);
            // Both sides are at least 300 after sampling, so the image is shrunk only by whole
            // powers of two.
            options.inJustDecodeBounds = false;
            inputStream = mActivity.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    private void pasteImageIntoNotebook(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] imageData = byteArrayOutputStream.toByteArray();
            String base64Data = "data:image/png;base64," + Base64.encodeToString(imageData, Base64.DEFAULT);

            String pasteImageJs = "javascript:"
                    + "var messageData = { 'api': 'notebook', 'version': 1, 'rid' : 'NAVIGATE_PASTE_TEXT', 'command': 'pasteData', 'image' : {'uri':'" + base64Data + "'}};"
                    + "window.postMessage(messageData, '*');";
            loadUrl(pasteImageJs);
        }
    }

    public void handleNavigateLeftKeyPressFragment() {
        String navigateLeftJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_LEFT', 'command': 'moveSelection', 'direction' : 'in' };"
                + "window.postMessage(messageData, '*');";
        loadUrl(navigateLeftJs);
    }

    public void handleNavigateRightKeyPressFragment() {
        String navigateLeftJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_RIGHT', 'command': 'moveSelection', 'direction' : 'out' };"
                + "window.postMessage(messageData, '*');";
        loadUrl(navigateLeftJs);
    }

    public void handleNavigateUpKeyPressFragment(String raftType) {
        String direction;
        // The direction and the rid both follow the raft type. This must match the keys checked in
        // updateCellInsertionRaftButtons and updateCellSelectionRaftButtons.
        if (raftType.equals(CELL_INSERTION_RAFT_TYPE)) {
            direction = "up";
        } else {
            direction = "previous";
        }

        String navigateLeftJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': '"
                + (raftType.equals(CELL_INSERTION_RAFT_TYPE) ? "NAVIGATE_UP" : "NAVIGATE_PREVIOUS")
                + "', 'command': 'moveSelection', 'direction' : '"
                + direction
                + "' };"
                + "window.postMessage(messageData, '*');";
        loadUrl(navigateLeftJs);
    }

    public void handleNavigateDownKeyPressFragment(String raftType) {
        String direction;
        if (raftType.equals(CELL_INSERTION_RAFT_TYPE)) {
            direction = "down";
        } else {
            direction = "next";
        }

        String navigateLeftJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': '"
                + (raftType.equals(CELL_INSERTION_RAFT_TYPE) ? "NAVIGATE_DOWN" : "NAVIGATE_NEXT")
                + "', 'command': 'moveSelection', 'direction' : '"
                + direction
                + "' };"
                + "window.postMessage(messageData, '*');";
        loadUrl(navigateLeftJs);
    }

    public void insertAutocompletionIntoNotebookAndShowFunctionTemplatesAndDocsButtons(String autocompletion) {
        insertAutocompletionIntoNotebook(autocompletion);
    }

    private void insertAutocompletionIntoNotebook(String autocompletion) {
        String insertAutocompletionJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid' : 'INSERT_AUTOCOMPLETION', 'command': 'insertAutocompletion', 'completion': '" + autocompletion
                + "' };"
                + "window.postMessage(messageData, '*');";
        loadUrl(insertAutocompletionJs);
    }

    private void showFunctionTemplatesAndDocsButtons(String symbol) {
        if (mWolframCloudKeyboardPairView != null) {
            mWolframCloudKeyboardPairView.showFunctionTemplatesAndDocsButtons(symbol, WolframCloudFileWebViewFragment.this);
        }
    }

    public void getFunctionTemplates(String symbol) {
        boolean isPortrait = true;
        if ((mWolframCloudApplication.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT))
            isPortrait = false;

        int width = (int) (mWolframCloudApplication.isTablet() && !isPortrait ? mWolframCloudApplication.getResources().getDimension(R.dimen.function_template_item_view_image_size_tablet) : mWolframCloudApplication.getResources().getDimension(R.dimen.function_template_item_view_image_size_phone));
        width = (int) (((int) (width - 2 * mWolframCloudApplication.getResources().getDimension(R.dimen.function_template_item_view_padding))) / mWolframCloudApplication.getDisplayMetrics(mActivity).density);

        String getFunctionTemplatesJs =
                "javascript:"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid' : 'GET_FUNCTION_TEMPLATES', 'command': 'getFunctionTemplates', 'symbol': '" + symbol + "' , 'width':" + width + "};"
                        + "window.postMessage(messageData, '*');";
        loadUrl(getFunctionTemplatesJs);
    }

    public void insertFunctionTemplate(int position, String symbol) {
        String insertFunctionTemplateJs =                   "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid' : 'INSERT_FUNCTION_TEMPLATE', 'command': 'insertFunctionTemplate', 'symbol': '" + symbol + "' , 'index':" + position + "};"
                + "window.postMessage(messageData, '*');";
        loadUrl(insertFunctionTemplateJs);
    }

    public void showAutocompletionsView(NotebookMessageResponse notebookAutocompletionsResponse) {
        if (mWolframCloudKeyboardPairView != null) {
            mWolframCloudKeyboardPairView.showAutocompletionsView(notebookAutocompletionsResponse, WolframCloudFileWebViewFragment.this);
        }
    }

    private void setJavaScripts() {
        // Notebooks get the API listeners. Forms get only the focus script, and documentation
        // pages get no script.
        if (!isDocumentationUrl && (isNotebook() || WolframCloudContentActivity.isForm(mCloudFile))) {
            if (isNotebook()) {
                setupNotebookApiListener();
                setupScrollPositionChangeListener();
                setupSelectionListener();
                setupAutocompletionsListener();
            }

            if (mWolframCloudApplication.isCustomKeyboardWebView()) {
                loadOnEditorFocusScrollJs();
            }
        }
    }

    private void setupNotebookApiListener() {
        // This listener ignores messages from any other origin. Everything else is passed as a
        // JSON string to the JavaScript interface named "Android", which exists only for
        // non-documentation pages, matching when setJavaScripts runs this.
        String setupNotebookApiListenerJs =
                "javascript:"
                        + "window.addEventListener('message', function (event) {"
                        + "if (event.origin !== window.location.origin) { return; }"
                        + "var stringifiedData = JSON.stringify(event.data);"
                        + "Android.onJsonWindowMessageResponse(stringifiedData);"
                        + "});";
        loadUrl(setupNotebookApiListenerJs);
    }

    private void setupActivatePullToRefreshListener() {
        // This subscribes at once if the notebook object already exists. Otherwise it waits for
        // the page's 'notebookready' event, so the subscription is not lost when this runs before
        // the notebook script has finished.
        String setupActivatePullToRefreshListenerJs =
                "javascript:"
                        + "function setupActivatePullToRefreshListener() {"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'ACTIVATE_PULL_TO_REFRESH_EVENT_LISTENER', 'command': 'addEventListener', 'event': 'activate-pull-to-refresh' };"
                        + "window.postMessage(messageData, '*');"
                        + "}"
                        + "if (window.wolfram && window.wolfram.cloud && window.wolfram.cloud.mainNotebook) {"
                        + "setupActivatePullToRefreshListener();"
                        + "} else {"
                        + "$(window).on('notebookready', setupActivatePullToRefreshListener);"
                        + "}";
        loadUrl(setupActivatePullToRefreshListenerJs);
    }

    private void setupSelectionListener() {
        // After subscribing, this also asks for the current selection under its own rid. The same
        // getSelection command is sent with other rids elsewhere, so the rid tells the replies
        // apart.
        String setupSelectionListenerJs =
                "javascript:"
                        + "function setupSelectionListener() {"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'SELECTION_CHANGE_EVENT_LISTENER', 'command': 'addEventListener', 'event': 'selection-change' };"
                        + "window.postMessage(messageData, '*');"
                        + "messageData = { 'api': 'notebook', 'version': 1, 'rid': 'INITIAL_GET_SELECTION', 'command': 'getSelection' };"
                        + "window.postMessage(messageData, '*');"
                        + "}"
                        + "if (window.wolfram && window.wolfram.cloud && window.wolfram.cloud.mainNotebook) {"
                        + "setupSelectionListener();"
                        + "} else {"
                        + "$(window).on('notebookready', setupSelectionListener);"
                        + "}";
        loadUrl(setupSelectionListenerJs);
    }

    private void setupScrollPositionChangeListener() {
        String setupScrollPositionApiListenerJs =
                "javascript:"
                        + "function setupScrollPositionChangeListener() {"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'SCROLL_POSITION_CHANGE_EVENT_LISTENER', 'command': 'addEventListener', 'event': 'scroll-position-change' };"
                        + "window.postMessage(messageData, '*');"
                        + "}"
                        + "if (window.wolfram && window.wolfram.cloud && window.wolfram.cloud.mainNotebook) {"
                        + "setupScrollPositionChangeListener();"
                        + "} else {"
                        + "$(window).on('notebookready', setupScrollPositionChangeListener);"
                        + "}";
        loadUrl(setupScrollPositionApiListenerJs);
    }

    private void setupAutocompletionsListener() {
        String setupAutocompletionsApiListenerJs =
                "javascript:"
                        + "function setupAutocompletionsApiListener() {"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'AUTOCOMPLETIONS_EVENT_LISTENER', 'command': 'addEventListener', 'event': 'autocompletions' };"
                        + "window.postMessage(messageData, '*');"
                        + "}"
                        + "if (window.wolfram && window.wolfram.cloud && window.wolfram.cloud.mainNotebook) {"
                        + "setupAutocompletionsApiListener();"
                        + "} else {"
                        + "$(window).on('notebookready', setupAutocompletionsApiListener);"
                        + "}";
        loadUrl(setupAutocompletionsApiListenerJs);
    }

    public void loadGetSelectionJs() {
        String getSelectionJs =
                "javascript:"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'GET_SELECTION', 'command': 'getSelection' };"
                        + "window.postMessage(messageData, '*');";
        loadUrl(getSelectionJs);
    }

    public void loadBackingOutOfDocumentationGetSelectionJs() {
        String getSelectionJs =
                "javascript:"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'BACKING_OUT_OF_DOCUMENTATION_GET_SELECTION', 'command': 'getSelection' };"
                        + "window.postMessage(messageData, '*');";
        loadUrl(getSelectionJs);
    }

    public void loadDismissSelectionJs() {
        String getDismissSelectionJs =
                "javascript:"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'DISMISS_SELECTION', 'command': 'selectElements', 'elements' : [] };"
                        + "window.postMessage(messageData, '*');";
        loadUrl(getDismissSelectionJs);
    }

    /**
     * The rid is supplied by the caller, so a reply can be traced to the request that asked for
     * it.
     */
    public void loadMoveSelectionDirectionsJs(String rid) {
        String moveSelectionDirectionsJs =
                "javascript:"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': '" + rid + "', 'command': 'moveSelectionDirections' };"
                        + "window.postMessage(messageData, '*');";
        loadUrl(moveSelectionDirectionsJs);
    }

    public void loadGetElementsJs(String groupId) {
        String getElementsJs =
                "javascript:"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'GET_ELEMENTS', 'command': 'getElements', 'groupId' : '" + groupId
                        + "' };"
                        + "window.postMessage(messageData, '*');";
        loadUrl(getElementsJs);
    }

    public void loadIsCellEvaluatableJs(String rid) {
        String isCellEvaluatableJs =
                "javascript:"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': '" + rid + "', 'command': 'isEvaluatable', 'cellId' : '" + webViewInterface.selectedCellId
                        + "' };"
                        + "window.postMessage(messageData, '*');";
        loadUrl(isCellEvaluatableJs);
    }

    public void loadGetScrollJs(String rid) {
        String getScrollPositionJs =
                "javascript:"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': '" + rid + "', 'command': 'getScrollPosition'};"
                        + "window.postMessage(messageData, '*');";
        loadUrl(getScrollPositionJs);
    }

    private void loadSetScrollJs(int scrollPositionTop) {
        String setScrollPositionJs =
                "javascript:"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'SET_SCROLL_POSITION', 'command': 'setScrollPosition', 'left': 0, 'top': " + scrollPositionTop + "};"
                        + "window.postMessage(messageData, '*');";
        loadUrl(setScrollPositionJs);
    }

    private void loadOnFontSizeJs() {
        // Concatenating a float always uses "." as the decimal separator, so the script gets a
        // valid JavaScript number in any locale.
        String onFontSizeJs = "javascript: var onFontSizeMessage = { 'api': 'notebook', 'version': 1, 'rid': 'MAGNIFICATION', 'command': 'setOptions', 'options': {'Magnification':" + mMagnification + "}}; window.postMessage(onFontSizeMessage, '*');";
        loadUrl(onFontSizeJs);
    }

    private void loadOnEditorFocusScrollJs() {
        // This blurs the focused element first, so that focusing it again fires DOMFocusIn.
        // OnFocusInBody is registered before its declaration appears; this works because function
        // declarations are hoisted within the one script.
        String onEditorFocusScrollJs =
                "javascript: document.activeElement.blur(); "
                        + "var bodyElement = document.body; "
                        + "if(bodyElement.addEventListener) { bodyElement.addEventListener('DOMFocusIn', OnFocusInBody, false);";

        onEditorFocusScrollJs +=
                " }"
                        + " function OnFocusInBody(event) { var eventTarget = event.target; "
                        + "if(eventTarget) {";

        if (isNotebook()) {
            onEditorFocusScrollJs +=
                    " if(eventTarget.tagName == 'TEXTAREA') {"
                            + " Android.onEditorFocus(0); }";
        }

        if (WolframCloudContentActivity.isForm(mCloudFile)) {
            // curtop adds offsetTop up the offsetParent chain to get the field's top in CSS
            // pixels. For example, a field at 40 inside a container at 300 gives 340. A field with
            // no offsetParent (one that is not rendered) is not reported.
            onEditorFocusScrollJs +=
                    " if(eventTarget.type == 'text' || eventTarget.type == 'date' || eventTarget.type == 'datetime' || eventTarget.type == 'datetime-local' ||"
                            + " eventTarget.type == 'email' || eventTarget.type == 'hidden' || eventTarget.type == 'month' || eventTarget.type == 'number' ||"
                            + " eventTarget.type == 'password' || eventTarget.type == 'search' || eventTarget.type == 'tel' || eventTarget.type == 'time' ||"
                            + " eventTarget.type == 'url' || eventTarget.type == 'week') { var curtop = 0;"
                            + " if (eventTarget.offsetParent) { do { curtop += eventTarget.offsetTop; } while (eventTarget = eventTarget.offsetParent); var cursorPositionTop = curtop;"
                            + " Android.onEditorFocus(cursorPositionTop); }"
                            + " }";
        }

        // This closes the "if(eventTarget)" block and OnFocusInBody. The braces opened in the
        // parts above must balance with this one.
        onEditorFocusScrollJs += " } };";

        loadUrl(onEditorFocusScrollJs);
    }

    public void blurActiveElementWebView() {
        String onEditorBlurJs = "javascript: document.activeElement.blur();";
        loadUrl(onEditorBlurJs);
    }

    public boolean isNotebook() {
        return WolframCloudContentActivity.isNotebook(mCloudFile);
    }

    public int getWebViewScrollY() {
        return mCustomWebView.getScrollY();
    }

    public void removeRunnables() {
        // A null token removes every pending post, including the delayed keyboard scroll and the
        // scroll restore.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConnectDoInBackground() {

    }

    @Override
    public void onConnectPostExecute(WolframCloudConnectionOkHttp connection, boolean isConnected) {
        if (isConnected) {
            // With no stored connection, which is the restart case, the connection is only stored.
            // Otherwise the pending creation or page load is retried.
            if (mWolframCloudApplication.getWolframCloudConnectionOkHttp() == null) {
                mWolframCloudApplication.setWolframCloudConnectionOkHttp(connection);
            } else {
                if (mDebugCreateNewNotebookServerSessionExpiry) {
                    mDebugCreateNewNotebookServerSessionExpiry = false;
                    handleNewNotebook(WolframCloudContentActivity.getCreateNewNotebookUrl(mCloudFile.getId()));
                } else {
                    mDebugServerSessionExpired = false;
                    mDebugServerSessionLoggedOut = false;
                    setCookiesAndLoadUrl(mUrl);
                }
            }
        } else {
            // A failed connection ends the activity with result code 11.
            mActivity.setResult(11);
            mActivity.finish();
        }
    }

    @Override
    public void onEvaluateDoInBackground() {

    }

    @Override
    public void onEvaluatePostExecute(List<String> evaluatedResult, List<String> urlList) {
        try {
            // This is read before setUrlCloudFile replaces mCloudFile, so it reflects the file as
            // it was. The title is set only for a file that was not new, which keeps a new
            // notebook's "unnamed" title.
            boolean isNotNewNotebookEqualToInitialIsNewNotebookAPITest = !WolframCloudContentActivity.isNewNotebook(mCloudFile);

            setUrlCloudFile(mUrl, (CloudFile) JsonUtil.readJsonStreamCloudFile(evaluatedResult.get(0), mUrl).get(0));

            if (isNotNewNotebookEqualToInitialIsNewNotebookAPITest) {
                setActivityTitle(mCloudFile.getTitle());
            }
        } catch (IOException e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Reading JSON Exception: " + e);
        }
    }

    private boolean isServerSessionExpired(String url) {
        boolean isServerSessionExpired = false;

        String serverUrl = mWolframCloudApplication.getServerUrl(),
                serverUrlTrimmed = ".";
        if (serverUrl.startsWith("www.") && !serverUrl.startsWith("www.wolframcloud.")) {
            // Keeps the server prefix that follows 'www.', e.g. '.devel.'
            serverUrlTrimmed = serverUrl.substring(4);

            if (serverUrlTrimmed.contains(".")) {
                serverUrlTrimmed = "." + serverUrlTrimmed.substring(0, serverUrlTrimmed.indexOf(".") + 1);

            }
        }

        // A URL counts as an expired session when it is a login or logout endpoint, the login
        // host, or the bare server root over either scheme. A null URL never counts.
        if (url != null) {
            if (url.contains("app/j_spring_oauth_security_check")
                    || url.contains("app/j_spring_security_logout")
                    || url.contains("user" + serverUrlTrimmed + "fenvetra.com")
                    || url.equals("https://" + serverUrl + "/")
                    || url.equals("http://" + serverUrl + "/")) {
                isServerSessionExpired = true;
            }
        }

        return isServerSessionExpired;
    }

    public void postDataToWebView(Uri uri) {
        mCustomWebView.postUrl(mUrl, convertUriToByteArray(uri));
    }

    private byte[] convertUriToByteArray(Uri uri) {
        try {
            InputStream inputStream = mActivity.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                byte[] byteArray = new byte[inputStream.available()];
                inputStream.read(byteArray);
                return byteArray;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void openFileChooserDialog(ValueCallback<Uri> valueCallbackFromJellyBeanBeforeLollipopArgument,
                                       ValueCallback<Uri[]> valueCallbackFromLollipopArgument) {
        // Make sure that a ValueCallback from a previous request is not used
        if (mFileUploadCallbackPreLollipop != null) {
            // An unanswered callback from an earlier request is released with null before the new
            // one is stored.
            mFileUploadCallbackPreLollipop.onReceiveValue(null);
        }
        mFileUploadCallbackPreLollipop = valueCallbackFromJellyBeanBeforeLollipopArgument;

        if (mFileUploadCallbackFromLollipop != null) {
            mFileUploadCallbackFromLollipop.onReceiveValue(null);
        }
        mFileUploadCallbackFromLollipop = valueCallbackFromLollipopArgument;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mUploadableFileTypes);
        // This is started from the fragment, so the result comes back to this fragment's
        // onActivityResult under 6000.
        mWolframCloudFileWebViewFragment.startActivityForResult(intent, 6000);
    }

    private class CloudFileWebChromeClient extends WebChromeClient {
        /**
         * Older WebViews call openFileChooser, while newer ones call onShowFileChooser. Both end
         * in the same chooser, and only the matching callback argument is set.
         */
        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallbackFromJellyBeanBeforeLollipopArgument, String acceptType, String capture) {
            openFileChooserDialog(valueCallbackFromJellyBeanBeforeLollipopArgument, null);
        }

        /**
         * Returning true takes ownership of filePathCallback; onActivityResult must then always
         * answer it.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            openFileChooserDialog(null, filePathCallback);
            return true;
        }
    }

    private class CloudFileWebViewClient extends WebViewClient {
        private boolean mIsServerSessionExpiryHandled = false;

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (mWolframCloudApplication.isServerDevelOrTest() && error.getPrimaryError() == SslError.SSL_IDMISMATCH) {
                boolean certificateVerified = false;
                SslCertificate sslCertificate = error.getCertificate();
                String subjectDn = sslCertificate.getIssuedTo().getDName();
                Log.d("Wolfram Cloud", "subjectDN: " + subjectDn);

                try {
                    // SslCertificate keeps its X509Certificate in a private field
                    Field externalRep = sslCertificate.getClass().getDeclaredField("mX509Certificate");
                    externalRep.setAccessible(true);

                    X509Certificate x509Certificate = (X509Certificate) externalRep.get(sslCertificate);
                    X509Certificate[] x509CertificateChain = {x509Certificate};

                    // Accept the certificate only if a trust manager of the Wolfram CA trusts it
                    for (TrustManager trustManager : mWolframCloudApplication.getWolframCloudConnectionOkHttp()
                            .getTrustManagersOfTheWolframCA(mWolframCloudApplication.getCertificate()).getTrustManagers()) {
                        if (trustManager instanceof X509TrustManager) {
                            X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                            try {
                                x509TrustManager.checkServerTrusted(x509CertificateChain, "RSA");
                                certificateVerified = true;
                                break;
                            } catch (Exception e) {
                                Log.e("Wolfram Cloud", "TrustManager Verification failed", e);
                                certificateVerified = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("Wolfram Cloud", "Certificate Verification failed", e);
                }

                Log.d("Wolfram Cloud", "Certificate verification : " + certificateVerified);

                if (certificateVerified) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideUrlLoadingCommon(view, url);
        }

        private boolean shouldOverrideUrlLoadingCommon(WebView view, String url) {
            boolean isOverrideUrlLoading = true;

            if (!isDocumentationUrl) {
                if (isServerSessionExpired(url)) {
                    // The client is created once in onActivityCreated and this flag is never
                    // cleared, so expiry is handled at most once for the life of this fragment.
                    if (!mIsServerSessionExpiryHandled) {
                        mIsServerSessionExpiryHandled = true;
                        WolframCloudContentFragment.handleServerSessionExpiry(WolframCloudFileWebViewFragment.this);
                    }
                } else if (!url.contains(mWolframCloudApplication.getWolframCloudUrl().substring(mWolframCloudApplication.getWolframCloudUrl().indexOf("/")))
                        && !url.contains("account.fenvetra.com")) {
                    WolframCloudLoginFragment.openUrlInCustomChromeTab(url, WolframCloudFileWebViewFragment.this);
                }
            } else {
                // Documentation pages return false, so the WebView follows every link on them
                // itself.
                isOverrideUrlLoading = false;
            }

            return isOverrideUrlLoading;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (WolframCloudContentActivity.isForm(mCloudFile)) {
                // On form pages, any open keyboard is closed both when a page starts and when it
                // finishes.
                hideAnyKeyboard();
            }

            // The page's script context is new after each load, so listeners and the focus script
            // are injected again.
            setJavaScripts();

            if (!isDocumentationUrl && mWolframCloudApplication.isCustomKeyboardWebView()) {
                setKeyboardParamsAnimation();
            }

            // This height is taken before any keyboard shift. setTopMarginScrollWebView measures
            // against it.
            mCustomWebViewHeight = mCustomWebView.getHeight();

            hideLoadingBackgroundWithProgressBar();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (WolframCloudContentActivity.isForm(mCloudFile)) {
                hideAnyKeyboard();
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // shouldInterceptRequest runs off the main thread. Cookies are set per request only in
            // the local-host mode; otherwise they were set once for the cloud URL before loading.
            if (mWolframCloudApplication.isUseGenymotionLocalHostIp()) {
                setCookiesForDiffUrls(url);
            }

            for (int i = 0; i < WolframCloudApplication.sCloudFontsArrayList.size(); i++) {
                for (int j = 0; j < WolframCloudApplication.sCloudFontsExtensions.size(); j++) {
                    // This matches a font by the extension after the last "." and by the name
                    // between the last "/" and the last "-". For example,
                    // ".../SourceSansPro-Black-x.ttf" gives the name "SourceSansPro-Black" and the
                    // extension "ttf".
                    if (url.substring(url.lastIndexOf(".") + 1).equals(WolframCloudApplication.sCloudFontsExtensions.get(j))
                    && url.contains("/")
                    && url.contains("-") && url.lastIndexOf("/") + 1 < url.lastIndexOf("-")
                    && url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("-")).equals(WolframCloudApplication.sCloudFontsArrayList.get(i))
                    && url.lastIndexOf(".") + 1 < url.length()) {
                        // The index j selects the MIME type as well, so sCloudFontsMimeTypes must
                        // stay in the same order as sCloudFontsExtensions.
                        return getWebResourceResponseFromAsset(WolframCloudApplication.sCloudFontsArrayList.get(i) + "." + WolframCloudApplication.sCloudFontsExtensions.get(j), j);
                    }
                }
            }

            return super.shouldInterceptRequest(view, url);
        }

        private WebResourceResponse getWebResourceResponseFromAsset(String fileName, int position) {
            WebResourceResponse webResourceResponse = null;
            // If the asset cannot be opened, this returns null, and the WebView then loads the
            // font from the network as usual.
            try {
                // format of asset file name: fonts/(font_family_name)/asset e.g fonts/SourceSansPro/SourceSansPro-Black.ttf
                webResourceResponse = getUtf8EncodedCssWebResourceResponse(mActivity.getAssets().open("fonts/" + getFolderOfAsset(fileName) + "/" + fileName), position);
            } catch (final IOException ignored) {}
            return webResourceResponse;
        }

        private WebResourceResponse getUtf8EncodedCssWebResourceResponse(InputStream data, int position) {
            return new WebResourceResponse(WolframCloudApplication.sCloudFontsMimeTypes.get(position), "UTF-8", data);
        }

        private String getFolderOfAsset(String mFontFileName) {
            String fontFolderName = "";

            if (mFontFileName.contains(WolframCloudApplication.MATHEMATICA_FONT)) {
                fontFolderName = WolframCloudApplication.MATHEMATICA_FONT;
            } else if (mFontFileName.contains(WolframCloudApplication.ROBOTO_FONT)) {
                fontFolderName = WolframCloudApplication.ROBOTO_FONT;
            } else if (mFontFileName.contains(WolframCloudApplication.SOURCE_CODE_PRO_FONT)) {
                fontFolderName = WolframCloudApplication.SOURCE_CODE_PRO_FONT;
            } else if (mFontFileName.contains(WolframCloudApplication.SOURCE_SANS_PRO_FONT)) {
                fontFolderName = WolframCloudApplication.SOURCE_SANS_PRO_FONT;
            }

            return fontFolderName;
        }
    }
}
