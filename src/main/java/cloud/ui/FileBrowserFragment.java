/*
 * Shows a cloud file or notebook page in a WebView and drives the page's notebook API by loading
 * javascript: URLs that post messages into the page, while the page's replies come back through
 * the handler registered as "Android". onActivityCreated wires up the WebView, then either loads
 * the file or first creates a new notebook through ContentLoader; onPageFinished injects the page
 * listeners and prepares the keyboard animations. The fragment shows the app's own keyboard and
 * the cell insertion and selection rafts in a bottom sheet, and lifts the page by a negative top
 * margin so the focused cell stays above the keyboard. It also handles the rename, delete,
 * restore, connection and file-load tasks and its own dialogs, reporting outcomes to the host
 * activity as result codes before finishing it. initialize must be called before
 * onActivityCreated, because the new-notebook test and the info request both read cloudFile.
 */
package cloud.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.os.Environment;
import android.os.Handler;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.ViewTransformer;
import com.fenvetra.android.cloud.JsonUtil;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.activity.WolframCloudDocumentationActivity;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.data.CloudFile;
import com.fenvetra.android.cloud.data.NotebookMessageResponse;
import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;
import com.fenvetra.android.cloud.keyboard.WolframCloudKeyboardPairView;

import app.cloud.connection.FileInfoCallback;
import app.cloud.connection.WolframCloudConnection;
import app.cloud.task.FileRenameTask;
import app.cloud.task.FileRestoreTask;
import app.cloud.task.FileDeleteTask;
import app.cloud.task.ListFilesTask;
import app.keyboard.CloudKeyboardView;
import app.notebook.bridge.CloudTaskCallback;
import app.notebook.bridge.WebMessageHandler;
import cloud.welrolor.CloudResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import okio.Okio;

/**
 * The fragment is itself the listener for its search view, for the rename, extension, file-exists,
 * insert-cell and style dialogs, and for the rename, delete and restore tasks. Each dialog is
 * shown with setTargetFragment(this), and each task result arrives in one of the callback methods
 * below.
 */
@SuppressLint("SetJavaScriptEnabled")
public class FileBrowserFragment extends Fragment implements CloudTaskCallback,
        SearchView.OnQueryTextListener,
        RenameDialogFragment.RenameListener,
        ChangeFileExtensionDialogFragment.ChangeFileExtensionListener,
        FileExistsDialogFragment.RetryCallback,
        FileRenameTask.FileRenameCallback, FileDeleteTask.FileDeleteCallback, FileRestoreTask.FileRestoreCallback,
        InsertCellDialogFragment.DialogCallback,
        CellStyleDialogFragment.CellStyleListener {

    /**
     * Shared application object; the cloud connection, HTTP clients, cookies, server name and base
     * URL are all read through it.
     */
    public WolframCloudApplication app = WolframCloudApplication.instance;
    /**
     * Set in onActivityCreated. The casts to concrete host activity types further down decide
     * which title view is updated and which navigation is possible.
     */
    public AppCompatActivity hostActivity;
    /**
     * Points back at this fragment, so openFileChooserDialog starts the chooser from it and the
     * result arrives in this fragment's onActivityResult with code 6000.
     */
    private FileBrowserFragment mWolframCloudFileWebViewFragment;

    private View mCloudFileWebViewFragmentView;

    /**
     * Parent of the app keyboard: slideOutWCKeyboard adds the keyboard pair view here and
     * hideWCKeyboard removes it again.
     */
    private RelativeLayout mWebContentView;
    /**
     * Comes from the host activity's layout, not the fragment's; moveWebViewInYDirection sets a
     * negative top margin on it to lift the page above the keyboard.
     */
    private LinearLayout mCustomWebViewLinearLayout;
    /**
     * Spacer under the page. expandEmptyView grows it to the keyboard height while the keyboard
     * slides in, and hideWCKeyboard hides it.
     */
    public View contentView;
    /**
     * Full-width, bottom-aligned layout params for the keyboard. They are built in
     * setKeyboardParamsAnimation, which runs only once a non-documentation page has finished
     * loading.
     */
    private RelativeLayout.LayoutParams mShowKeyboardParams;
    private AnimationSet mHideKeyboardAnimationSet;
    private LayoutAnimationController mShowKeyboardLayoutAnimationController;
    public boolean isShowFontSizeBottomSheetSelected;
    public boolean isShowInsertImageBottomSheetSelected;
    private LinearLayout mLoadingCloudFileProgressBarLayout;
    public ProgressBar progressBar;
    public TextView statusTextView;
    /**
     * JavaScript is enabled on it, and every command sent to the notebook page is a javascript:
     * URL passed through loadUrl.
     */
    public WebView webView;
    /**
     * Hosts the rafts and other sheets; findWCKeyboard also searches it by id for the keyboard.
     */
    public BottomSheetLayout bottomSheetLayout;
    public ClipboardManager clipboardManager;

    // UI elements part of BottomSheetLayouts
    private ImageButton mUpCellInsertionRaftButton;
    private ImageButton mDownCellInsertionRaftButton;
    private ImageButton mLeftCellInsertionRaftButton;
    private ImageButton mRightCellInsertionRaftButton;
    /**
     * Selection raft arrows, assigned outside the methods here; showCellSelectionRaft needs them
     * set before it runs.
     */
    public ImageButton upButton;
    public ImageButton downButton;
    public ImageButton leftButton;
    public ImageButton rightButton;

    /**
     * Created in setCookies on each load that copies cookies; setCookiesForDiffUrls calls sync on
     * it once the cookies are in.
     */
    private CookieSyncManager mCookieSyncManager;
    private CookieManager mCookieManager;
    /**
     * Created on the main thread in onActivityCreated, so Runnables posted to it from OkHttp
     * worker threads run on the main thread.
     */
    public Handler handler;


    private View mNewCellInsertCellInsertionRaftButton;
    private View mInputCellInsertCellInsertionRaftButton;
    private View mPasteCellInsertionRaftButton;

    /**
     * Selection raft controls, also assigned outside the methods here; showCellSelectionRaft
     * enables, disables or relabels them.
     */
    public Button openCloseGroupButton;
    public View cutButton, evaluateButton, pasteButton, copyButton;

    public View evaluateTextView;

    /**
     * Kept in step by setActivityTitle and saved under STATE_TITLE, so a recreated fragment
     * restores the same title.
     */
    public String fileTitle;
    private String mSearchQuery;
    public long endTime = 0;
    private long startTime;

    /**
     * Raft and keyboard type tags. moveSelectionUp and moveSelectionDown compare against
     * CELL_INSERTION_RAFT_TYPE, and hideWCKeyboard compares the keyboard's current type against
     * the notebook and form types.
     */
    public static final String CELL_INSERTION_RAFT_TYPE = "CELL_INSERTION_RAFT";
    public static final String CELL_SELECTION_RAFT_TYPE = "CELL_SELECTION_RAFT";
    public static final String NOTEBOOK_KEYBOARD_TYPE = "NOTEBOOK_KEYBOARD";
    public static final String FORM_KEYBOARD_TYPE = "FORM_KEYBOARD";
    public static final String HIDE_KEYBOARD_TYPE = "HIDE_KEYBOARD";

    public static final String CLOUD_INSERT_CELL_FRAGMENT_ID = "CloudInsertCellDialogFragment";

    private static final String CLOUD_STYLED_TEXT_FRAGMENT_ID = "CloudStyledTextDialogFragment";
    private static final String CLOUD_RENAME_FRAGMENT_ID = "CloudRenameDialogFragment";

    public static final boolean IS_SWIPE_TO_REFRESH_ENABLED = false;
    public boolean needsRefresh = false;
    private static final boolean IS_ACTIVATE_PULL_TO_REFRESH_ENABLED = false;

    private static final String CLOUD_CHANGING_FILE_EXTENSION_FRAGMENT_ID = "CloudChangingFileExtensionDialogFragment",
    CLOUD_FILE_NAME_EXISTS_FRAGMENT_ID = "CloudFileNameExistsDialogFragment";

    private static final int DEFAULT_CIRCLE_TARGET = 64;

    /**
     * Address of the page. ContentLoader replaces it with the created notebook's mobile URL, and
     * it is saved under STATE_URL.
     */
    private String mUrl;
    /**
     * Must be set by initialize or setCloudFile before onActivityCreated; the notebook, form and
     * new-notebook tests all read it.
     */
    public CloudFile cloudFile;

    /**
     * mIsNewNotebook decides between loading mUrl and creating a notebook first. It is saved with
     * the instance state, so a recreated fragment keeps that choice.
     */
    private boolean mIsNewNotebook,
            mIsConfigurationChanged,
            mShouldCallOnQueryTextChange;
    public boolean raftCellEvaluatable;

    public MenuItem searchMenuItem;
    private SearchView mSearchView;
    /**
     * Font scale sent to the page by applyMagnification. changeMagnification keeps it between 0.64
     * and about 2.49, and option 1 resets it to 1.
     */
    public float magnification;
    public List<String> raftDirections;
    public NotebookMessageResponse selectionResponse;
    public ListFilesTask loadTask;
    /**
     * The object exposed to page JavaScript as "Android". It is created only for non-documentation
     * pages, yet showCellSelectionRaft and the keyboard code read its fields, so those paths
     * assume an app page.
     */
    public WebMessageHandler selection;
    /**
     * True only when mUrl equals the documentation URL exactly. Documentation pages get no
     * JavaScript handler, no cookies, no injected listeners and no keyboard setup, and their links
     * navigate normally.
     */
    private boolean isDocumentationUrl;
    /**
     * Milliseconds for the keyboard slide and for the spacer growth; KeyboardShownRunnable is
     * posted after the same delay.
     */
    private int mWCKeyboardAnimationDuration = 200;
    /**
     * WebView height captured in onPageFinished before any shift; adjustForKeyboard compares the
     * cursor position against this value.
     */
    private int mCustomWebViewHeight;
    /**
     * Set when a saved state is restored while the application has no cloud service. Every result
     * Intent sent to the host carries it as IS_APP_KILLED_AND_RESTARTED.
     */
    private boolean mIsAppKilledAndRestarted;
    /**
     * Dim rules for the sheets: the first two dim up to 0.2 at the peeked position, while
     * raftCallback never dims, so the notebook behind a raft stays fully visible.
     */
    public ViewTransformer bottomSheetCallback, sheetViewTransformer, raftCallback;
    /**
     * Kept so onConfigurationChanged can dismiss them and onDialogCancelled can test whether the
     * style dialog is still added.
     */
    private InsertCellDialogFragment mWolframCloudInsertCellDialogFragment;
    private CellStyleDialogFragment mWolframCloudStyledTextDialogFragment;
    private static final String STATE_IS_NEW_NOTEBOOK = "IS_NEW_NOTEBOOK";

    private static final String STATE_QUERY = "QUERY";

    private static String STATE_URL = "URL";

    private static String STATE_TITLE = "TITLE";

    /**
     * Built on a successful rename, together with result code 16; exitFile reuses it so the rename
     * details still reach the host when the user leaves.
     */
    private Intent mRenameCloudFileIntent;

    public WolframCloudKeyboardPairView keyboardView;

    /**
     * Debug switches that force the session-expiry, expired-session and logout paths in
     * ContentLoader, loadWebView and updateContent; onConnectionChecked clears them after a
     * reconnect.
     */
    private boolean mDebugCreateNewNotebookServerSessionExpiry = false;
    private boolean mDebugServerSessionExpired = false;
    private boolean mDebugServerSessionLoggedOut = false;

    /**
     * Pending answer for the page's file input. Only one of the two is set by a chooser request,
     * and each is set back to null once it has received a value.
     */
    private ValueCallback<Uri> mFileUploadCallbackPreLollipop;
    private ValueCallback<Uri[]> mFileUploadCallbackFromLollipop;

    /**
     * MIME filter applied to the ACTION_GET_CONTENT chooser.
     */
    private String mUploadableFileTypes = "image/*";

    public File cameraImageFile;
    // The camera writes into cameraImageFile; CameraResultCallback pastes it when the capture succeeded.
    public ActivityResultLauncher<Uri> cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new CameraResultCallback(this));
    // 51 (camera) or 52 (storage): the request whose grant onPermissionGranted continues.
    public int pendingPermissionRequest;

    // Largest power of two that keeps the decoded image at least as large as the requested size
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 1200x900 image against a 300x300 request has halves 600 and 450. Both reach
        // 300 at size 1, so the size doubles to 2; then 450/2 is 225, below 300, so the loop stops
        // and the image decodes at 600x450. An image already within the request keeps size 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept, because onActivityCreated looks up every child view from it.
        mCloudFileWebViewFragmentView = inflater.inflate(R.layout.cloud_file_web_view_frag, container, false);
        return mCloudFileWebViewFragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A WebView that has ended up on a login, logout or bare server page means the session
        // ended while the fragment was paused. startCloudRequest gets this fragment as its
        // callback, and onConnectionChecked handles the outcome.
        if (webView.getUrl() != null) {
            if (isExternalUrl(webView.getUrl())) {
                WolframCloudContentRecyclerViewFragment.startCloudRequest(FileBrowserFragment.this);
            }
        }
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        hostActivity = (AppCompatActivity) getActivity();
        mWolframCloudFileWebViewFragment = this;

        clipboardManager = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);

        handler = new Handler();

        magnification = 1.0f;

        // Recreation path: the fragment state came back, but the application has no cloud service,
        // so the login state is reloaded and a reconnect is started before the page can load.
        if (savedInstanceState != null) {
            if (app.cloudService == null) {
                LoginFragment.loadSavedState();
                WolframCloudContentRecyclerViewFragment.startCloudRequest(FileBrowserFragment.this);
                mIsAppKilledAndRestarted = true;
            }

            // These keys mirror onSaveInstanceState; a key that was never saved leaves its field
            // null or false.
            mUrl = savedInstanceState.getString(STATE_URL);
            fileTitle = savedInstanceState.getString(STATE_TITLE);
            setActivityTitle(fileTitle);
            cloudFile = (CloudFile) savedInstanceState.getSerializable("CLOUDFILE");
            mSearchQuery = savedInstanceState.getString(STATE_QUERY);
            mIsNewNotebook = savedInstanceState.getBoolean(STATE_IS_NEW_NOTEBOOK);
        } else {
            // First start: the title comes from whichever host activity type holds the fragment.
            // For any other host it stays null.
            if (hostActivity instanceof WolframCloudFileWebViewActivity) {
                fileTitle = ((WolframCloudFileWebViewActivity) hostActivity).getTitleText().toString();
            } else if (hostActivity instanceof WolframCloudDocumentationActivity || hostActivity instanceof WolframCloudContentActivity) {
                fileTitle = hostActivity.getTitle().toString();
            }

            // This requires cloudFile to be set through initialize before onActivityCreated runs.
            mIsNewNotebook = WolframCloudContentActivity.isNewNotebook(cloudFile);
        }

        // Exact string match, so a documentation URL with extra parameters counts as a normal app
        // page.
        if (mUrl != null) {
            isDocumentationUrl = mUrl.equals(WolframCloudFileWebViewActivity.getDocumentationUrl()) ? true : false;
        }

        bottomSheetLayout = mCloudFileWebViewFragmentView.findViewById(R.id.cloud_file_web_view_frag_bottomsheetlayout);

        // getDimAlpha scales linearly with the sheet's translation: at the peeked translation
        // progress is 1 and the dim is 0.2, at half of it 0.1.
        bottomSheetCallback = new ViewTransformer() {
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

        sheetViewTransformer = new ViewTransformer() {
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

        raftCallback = new ViewTransformer() {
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

        mWebContentView = mCloudFileWebViewFragmentView.findViewById(R.id.web_content_view);
        mCustomWebViewLinearLayout = hostActivity.findViewById(R.id.custom_web_view_linear_layout);
        contentView = mCloudFileWebViewFragmentView.findViewById(R.id.empty_view_web_view_frag);
        mLoadingCloudFileProgressBarLayout = mCloudFileWebViewFragmentView.findViewById(R.id.loading_cloud_file_progressbar_layout);
        statusTextView = mCloudFileWebViewFragmentView.findViewById(R.id.loading_cloud_file_text_view);

        webView = mCloudFileWebViewFragmentView.findViewById(R.id.custom_web_view);
        // The client handles SSL errors, link interception, font substitution and the per-page
        // setup in onPageFinished; the chrome client opens the file chooser for the page.
        webView.setWebViewClient(new CloudFileWebViewClient());

        webView.setWebChromeClient(new CloudFileWebChromeClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Debugging the Android WebView with Chrome Developer Tools
        setWebViewDebuggable();

        progressBar = mCloudFileWebViewFragmentView.findViewById(R.id.loading_cloud_file_progressbar_view);

        // Set this WebView to temporarily 'Loading...' and/or 'Creating New Notebook...' before it starts loading
        overlayLoadingBackgroundWithProgressBar(mIsNewNotebook);

        // Initiate the WebMessageHandler class, which contains the functions which can be called from the JavaScript in the WebView
        if (!isDocumentationUrl) {

            // Named "Android" because the injected scripts call
            // Android.onJsonWindowMessageResponse and Android.onEditorFocus.
            selection = new WebMessageHandler(this);
            webView.addJavascriptInterface(selection, "Android");

        } else {

            // Documentation pages get no JavaScript handler; instead the app version is appended
            // to the WebView's user agent string.
            String modifiedUserAgent = webView.getSettings().getUserAgentString() + " " + "Wolfram Cloud/" + app.getVersionName();
            webView.getSettings().setUserAgentString(modifiedUserAgent);

        }

        // setNewNotebookTitle casts the host to the file web view activity, so a new notebook must
        // be opened from that activity.
        if (mIsNewNotebook) {
            setNewNotebookTitle();
        }

        // Load the URL directly, or create the new notebook first
        if ((!WolframCloudContentActivity.isNewNotebook(cloudFile) && mIsNewNotebook) || !mIsNewNotebook) {
            // Reached unless both mIsNewNotebook and the current cloudFile mark a new notebook. On
            // first start the two agree; a restored fragment whose file no longer tests as new
            // loads its saved URL instead of creating another notebook.
            updateContent();
        } else {
            // Both say new: the notebook is created on the server first, and ContentLoader loads
            // it once the reply arrives.
            handleNewNotebook(mUrl);
        }

    }

    public void updateContent() {
        // Each branch ends in loadWebView, either directly or through the info request's callback,
        // so cookies are copied and the load is posted to the main thread.
        if (mDebugServerSessionLoggedOut) {
            loadWebView("http://" + app.cloudServer + "/app/j_spring_security_logout");
        } else if (!isDocumentationUrl && cloudFile != null && cloudFile.getUuid() != null) {
            // The file's info tells whether it is archived. FileInfoCallback then shows the
            // archived dialog, or loads the page through loadWebView.
            Request infoRequest = new Request.Builder().url(app.getBaseUrl() + "files/" + cloudFile.getUuid() + "/info").build();
            app.getCloudService().httpClient.newCall(infoRequest).enqueue(new FileInfoCallback(app.getCloudService(), new String[1], new boolean[1], hostActivity, this, mUrl));
        } else {
            // Documentation pages, files without a uuid and a missing cloudFile load mUrl straight
            // away, with no info request.
            loadWebView(mUrl);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The camera result comes back through cameraLauncher; 6000 is the file chooser.
        if (requestCode == 6000) {
            // Only one callback is pending at a time; each branch answers it and clears it, so the
            // next chooser starts clean. A cancelled chooser answers null, since the page's file
            // input keeps waiting until its callback receives a value.
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    if (mFileUploadCallbackPreLollipop != null) {
                        mFileUploadCallbackPreLollipop.onReceiveValue(intent.getData());
                        mFileUploadCallbackPreLollipop = null;
                    } else if (mFileUploadCallbackFromLollipop != null) {
                        // If the data string is missing or cannot be parsed, the exception is
                        // swallowed and the callback receives null instead of an array.
                        Uri[] dataUris = null;

                        try {
                            dataUris = new Uri[]{Uri.parse(intent.getDataString())};
                        } catch (Exception ignored) {
                        }

                        mFileUploadCallbackFromLollipop.onReceiveValue(dataUris);
                        mFileUploadCallbackFromLollipop = null;
                    }
                }
            } else {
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

    /**
     * Shows the spinner and status text over the page until onPageFinished hides them; the text
     * reads as creating for a new notebook and as loading otherwise.
     */
    private void overlayLoadingBackgroundWithProgressBar(boolean isNewNotebook) {
        progressBar.setVisibility(View.VISIBLE);

        statusTextView.setVisibility(View.VISIBLE);

        if (isNewNotebook) {
            statusTextView.setText(R.string.creating_new_notebook);
        } else {
            statusTextView.setText(R.string.loading);
        }
    }

    private void hideLoadingBackgroundWithProgressBar() {
        progressBar.setVisibility(View.GONE);

        statusTextView.setVisibility(View.GONE);

        // Removing the layout's background uncovers the WebView underneath it.
        mLoadingCloudFileProgressBarLayout.setBackground(null);
    }

    private void setNewNotebookTitle() {
        // The whole string is made italic, from 0 to its length, marking the notebook as not yet
        // named; setActivityTitle later replaces it with a plain name.
        SpannableString spanTitle = new SpannableString(app.getString(R.string.unnamed));
        spanTitle.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanTitle.length(), 0);
        ((WolframCloudFileWebViewActivity) hostActivity).titleView.setText(spanTitle);
    }

    private void handleNewNotebook(String url) {
        // Requests the new-notebook URL; the server's redirect target, read in ContentLoader, is
        // the address of the created notebook.
        Request getRequest = new Request.Builder().url(url).build();

        app.httpClient.newCall(getRequest).enqueue(new ContentLoader(this));
    }

    /**
     * Receives the reply of the new-notebook request, on an OkHttp worker thread.
     */
    public static class ContentLoader implements Callback {
        /**
         * Held for the duration of the call and read from the worker thread when the reply
         * arrives.
         */
        public final FileBrowserFragment fragment;

        public ContentLoader(FileBrowserFragment fragment) {
            this.fragment = fragment;
        }

            @Override
            public void onFailure(Call call, IOException e) {
                // A failure is only logged, so the loading overlay stays up.
                Log.e("Wolfram Cloud", "WolframCloudConnection Creating a New Notebook Exception: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp follows redirects, so response.request() is the last request made and its
                // URL is where the server sent the new-notebook call.
                String postUrl = response.request().url().toString();

                // Landing on the base URL or its "app" page instead of a notebook means the
                // session had expired, so a reconnect is started with the fragment as callback.
                if (fragment.mDebugCreateNewNotebookServerSessionExpiry || postUrl.equals(fragment.app.getBaseUrl())
                || postUrl.equals(fragment.app.getBaseUrl() + "app")) {
                    WolframCloudContentRecyclerViewFragment.startCloudRequest(fragment);
                } else {

                    // Example: a final URL ending in "/abc" becomes
                    // ".../abc?_view=MOBILE&_mobileversion=" plus the version string, and the text
                    // between the last "/" and the last "?" yields the uuid "abc". With the uuid
                    // set, updateContent can request the file's info.
                    fragment.mUrl = postUrl + "?_view=MOBILE&_mobileversion=" + fragment.app.getString(R.string.mobile_version);
                    String fileUuId = fragment.mUrl.substring(fragment.mUrl.lastIndexOf("/") + 1, fragment.mUrl.lastIndexOf("?"));
                    fragment.cloudFile.setUuid(fileUuId);

                    // OkHttp calls onResponse on a worker thread. The info request and the
                    // WebView load are posted to the handler, which was created on the main thread
                    // in onActivityCreated.
                    fragment.handler.post(new ContentLoadRunnable(this));

                    Log.i("Wolfram Cloud", response.toString());
                }
                // Closing releases the connection; the body itself is never read.
                response.close();
            }
    }

    private void setWebViewDebuggable() {
		/* This changes the WebView debugging setting to that of the
		 * build. This is used to allow on-device debugging of the WebView
		 * in debug builds of the app, while disabling that facility in
		 * release builds. This is running dependent on the SDK and device
		 * version.
		 */
        try {
            ApplicationInfo appInfo = hostActivity.getPackageManager().getApplicationInfo(hostActivity.getPackageName(), PackageManager.GET_META_DATA);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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

        // tryCloseFragment runs first with true. Then any insert-cell or style dialog this
        // fragment opened is dismissed; the fields keep the last dialog shown, so the only check
        // is for null.
        WolframCloudFileWebViewActivity.tryCloseFragment(this, true);
        if (mWolframCloudInsertCellDialogFragment != null) {
            mWolframCloudInsertCellDialogFragment.dismiss();
        }

        if (mWolframCloudStyledTextDialogFragment != null) {
            mWolframCloudStyledTextDialogFragment.dismiss();
        }
    }

    public boolean handleBackPress() {
        boolean isBackPressed = false;
        // Returns true when the WebView stepped back in its own history; false leaves the back
        // press to the host.
        if (webView.canGoBack()) {
            webView.goBack();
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

        // A query is saved only while the search view is expanded; prepareMenu replays it after
        // recreation.
        if (mSearchView != null && !mSearchView.isIconified()) {
            savedInstanceState.putString(STATE_QUERY, mSearchView.getQuery().toString());
        }

        if (fileTitle != null) {
            savedInstanceState.putString(STATE_TITLE, fileTitle);
        }

        // Saved even when null; the restore casts whatever comes back.
        savedInstanceState.putSerializable("CLOUDFILE", cloudFile);

        savedInstanceState.putBoolean(STATE_IS_NEW_NOTEBOOK, mIsNewNotebook);
    }

    public void prepareMenu(Menu menu) {
        // Must run from the host's menu setup once the menu containing action_search is inflated.
        // Until then mSearchView and searchMenuItem stay null, which collapseSearchView checks
        // for.
        searchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchMenuItem.getActionView();
        mSearchView.setOnQueryTextListener(FileBrowserFragment.this);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setIconifiedByDefault(true);

        mShouldCallOnQueryTextChange = true;

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            // Collapsing runs the last submitted query once more in this WebView, then clears it
            // so a later prepareMenu does not expand the search again. An empty or null query
            // loads nothing.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchDocumentation(mSearchQuery, false);
                mSearchQuery = "";
                return true;
            }
        });


        // Replays a restored query: setQuery with submit true calls onQueryTextSubmit, which runs
        // the search and keeps the query.
        if (!mIsConfigurationChanged) {
            setSearchQuery(mSearchQuery);
        }
    }

    private void setSearchQuery(String query) {
        if (!(query == null) && !query.equals("")) {
            mSearchView.setIconified(false);
            searchMenuItem.expandActionView();
            mSearchView.setQuery(query, true);
            mSearchQuery = query;
        }
    }

    public void collapseSearchView() {
        // A menu that was never prepared has no search item, so there is nothing to collapse.
        if (searchMenuItem != null) {
            mShouldCallOnQueryTextChange = false;
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Typing alone does nothing; only a submitted query searches.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchDocumentation(query, false);

        // An empty submit keeps the previous query, so collapsing still replays that one.
        if (!TextUtils.isEmpty(query)) {
            mSearchQuery = query;
        }

        // Returning false lets the SearchView carry out its own default submit handling as well.
        return false;
    }

    public void searchDocumentation(String query, boolean loadUrlInWolframDocumentationActivity) {
        if (!TextUtils.isEmpty(query)) {
            try {
                // Example: a documentation URL ".../docs/cloudplatform/index" gives
                // ".../docs/search/cloudplatform.html?q=" plus the encoded query, so "a b" becomes
                // "q=a+b". The documentation URL must contain "cloudplatform"; otherwise indexOf
                // returns -1 and substring throws.
                String searchUrl = WolframCloudFileWebViewActivity.getDocumentationUrl().substring(0, WolframCloudFileWebViewActivity.getDocumentationUrl().indexOf("cloudplatform"))
                        + "search/cloudplatform.html?q="
                        + URLEncoder.encode(query, "UTF-8");

                // Only the file web view activity can open the documentation activity; other
                // hosts, or a false flag, load the search in this WebView.
                if (loadUrlInWolframDocumentationActivity && hostActivity instanceof WolframCloudFileWebViewActivity) {
                    ((WolframCloudFileWebViewActivity) hostActivity).openDocumentation(searchUrl);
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
        // The sync manager is created before the cookie manager is used, and setCookiesForDiffUrls
        // calls its sync after copying.
        mCookieSyncManager = CookieSyncManager.createInstance(activity);
        mCookieManager = CookieManager.getInstance();

        mCookieManager.setAcceptCookie(true);

        setCookiesForDiffUrls(mUrl);
    }

    private void setCookiesForDiffUrls(String url) {
        // The cookies are always set for the cloud URL, whatever URL was passed in.
        url = app.getBaseUrl();

        if (mCookieManager != null && url != null) {
            if (app.cookies != null) {
				/* copy the application's cookies into the WebView's CookieManager */
                for (int i = 0; i < app.cookies.size(); i++) {
                    HttpCookie cookie = app.cookies.get(i);
                    // Only name and value are copied; the HttpCookie's domain, path and expiry are
                    // not, so each cookie is stored by the cookie manager for the base URL alone.
                    String cookieString = cookie.getName() + "=" + cookie.getValue();

                    mCookieManager.setCookie(url, cookieString);
                }

                mCookieSyncManager.sync();
            }
        }
    }

    public WebView getCustomWebView() {
        return webView;
    }

    public void initialize(String url, CloudFile cloudFile) {
        // Stores the URL and file only. Nothing is loaded until onActivityCreated, which needs
        // both set first.
        mUrl = url;
        this.cloudFile = cloudFile;

        // Only a linked file, marked by the content activity with this display name, starts the
        // info request here. Its result comes back through onResponsesFetched.
        if (cloudFile.getDisplayName() != null && cloudFile.getDisplayName().equals("Wolfram Desktop URL")) {
            startWolframCloudEvaluateTask();
        }
    }

    public void setCloudFile(CloudFile cloudFile) {
        // Unlike initialize, this never starts the info request.
        this.cloudFile = cloudFile;
    }

    private void startWolframCloudEvaluateTask() {
        // The list holds the single info URL built from the file's uuid; the previous loadTask is
        // passed along, and the returned task replaces it.
        loadTask = WolframCloudContentActivity.startLoadTask(new ArrayList<String>() {{
            add(app.getBaseUrl() + "files/" + cloudFile.getUuid() + "/info");
        }}, this, loadTask);
    }

    public String getCurrentUrl() {
        // The WebView's current address, which can differ from mUrl after in-page navigation or a
        // redirect.
        return webView.getUrl();
    }

    public void loadUrl(String url) {
        // Also the path for every injected script: a javascript: URL runs in the current page
        // instead of navigating away from it.
        webView.loadUrl(url);
    }

    public void loadWebView(String url) {
        // Cookies are copied into the WebView before each load, except for documentation pages and
        // while the expired-session debug switch is on, where the page loads without the session
        // cookies.
        if (!isDocumentationUrl && !mDebugServerSessionExpired) {
            if (getActivity() != null) {
                setCookies(getActivity());
            }
        }

        startTime = System.currentTimeMillis();

        // Posted, because FileInfoCallback calls this on an OkHttp worker thread.
        handler.post(new LoadUrlRunnable(this, url));
    }

    public void clearHistoryWebView() {
        webView.clearHistory();
    }

    public void reload() {
        // Online: a session page starts a reconnect and any other page reloads. Offline: the error
        // dialog opens with true, the no-connection variant also used by the task callbacks.
        if (app.isNetworkConnected()) {
            if (isExternalUrl(webView.getUrl())) {
                WolframCloudContentRecyclerViewFragment.startCloudRequest(FileBrowserFragment.this);
            } else {
                webView.reload();
            }
        } else {
            WolframCloudContentActivity.showErrorDialog(getParentFragmentManager(), true);
        }
    }

    public void setRenameMode(boolean isTwoButtons) {
        // The rename flow runs through this fragment: the rename dialog reports to
        // onRenameRequested, which opens the extension dialog; onExtensionChosen renames or
        // reopens this dialog; onFileRenamed finishes or opens the exists dialog, whose onRetry
        // reopens this dialog.
        RenameDialogFragment renameDialogFragment = new RenameDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("cloud_file", cloudFile);
        arguments.putBoolean("two_buttons", isTwoButtons);
        renameDialogFragment.setArguments(arguments);
        renameDialogFragment.setTargetFragment(FileBrowserFragment.this, 0);
        // The two-button flag is passed both as an argument and on the dialog's field.
        renameDialogFragment.twoButtons = isTwoButtons;
        renameDialogFragment.show(getParentFragmentManager(), CLOUD_RENAME_FRAGMENT_ID);
    }

    private void showChangingFileExtensionDialogFragment(String name, String oldFileExtension, String newFileExtension, boolean isActivityFinish) {
        ChangeFileExtensionDialogFragment changeFileExtensionDialogFragment = new ChangeFileExtensionDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("new_cloud_file_name", name);
        arguments.putString("old_cloud_file_name_extension", oldFileExtension);
        arguments.putString("new_cloud_file_name_extension", newFileExtension);
        changeFileExtensionDialogFragment.setArguments(arguments);
        changeFileExtensionDialogFragment.setTargetFragment(FileBrowserFragment.this, 0);
        // isActivityFinish travels into the dialog and comes back through onExtensionChosen, where
        // it decides whether the activity closes after a successful rename.
        changeFileExtensionDialogFragment.keepExtension = isActivityFinish;
        changeFileExtensionDialogFragment.show(getParentFragmentManager(), CLOUD_CHANGING_FILE_EXTENSION_FRAGMENT_ID);
    }

    private void showFileNameAlreadyExistsDialogFragment() {
        FileExistsDialogFragment fileExistsDialogFragment = new FileExistsDialogFragment();
        fileExistsDialogFragment.setTargetFragment(FileBrowserFragment.this, 0);
        fileExistsDialogFragment.show(getParentFragmentManager(), CLOUD_FILE_NAME_EXISTS_FRAGMENT_ID);
    }

    public boolean hideMenus() {
        // Read before dismissing, so the caller learns whether a sheet was actually closed.
        boolean isBottomSheetSheetShowing = bottomSheetLayout.isSheetShowing();
        bottomSheetLayout.dismissSheet();
        return isBottomSheetSheetShowing;
    }

    public void showInsertCellDialog() {
        // A new dialog each time; the field holds only the latest one for onConfigurationChanged
        // and onDialogCancelled.
        mWolframCloudInsertCellDialogFragment = new InsertCellDialogFragment();
        mWolframCloudInsertCellDialogFragment.setTargetFragment(FileBrowserFragment.this, 0);
        mWolframCloudInsertCellDialogFragment.show(getParentFragmentManager(), CLOUD_INSERT_CELL_FRAGMENT_ID);
    }

    private void showStyledTextDialogFragment() {
        mWolframCloudStyledTextDialogFragment = new CellStyleDialogFragment();
        mWolframCloudStyledTextDialogFragment.setTargetFragment(FileBrowserFragment.this, 0);
        mWolframCloudStyledTextDialogFragment.show(getParentFragmentManager(), CLOUD_STYLED_TEXT_FRAGMENT_ID);
    }

    public void changeMagnification(int option) {
        float decreaseMagnificationDelta = 0.8f,
                increaseMagnificationDelta = 1.2f,
                minMagnificationLimit = (float)Math.pow(decreaseMagnificationDelta, 2),
                maxMagnificationLimit = (float) Math.pow(increaseMagnificationDelta, 5);

        // Example: from 1.0, three decreases give 0.8, 0.64 and 0.64 again, since 0.512 is below
        // the 0.64 floor; five increases give 1.2, 1.44, 1.728, 2.0736 and 2.48832, the ceiling.
        // Any other option leaves the value unchanged.
        switch (option) {
            case 0:
                // Options 0, 1 and 2 come from the smaller, default and larger font layouts set in
                // the activity's font_size menu item.
                magnification = Math.max(minMagnificationLimit, magnification * decreaseMagnificationDelta);
                break;
            case 1:
                magnification = 1.0f;
                break;
            case 2:
                magnification = Math.min(maxMagnificationLimit, magnification * increaseMagnificationDelta);
                break;
        }

        // The value is sent even when it did not change, for example at a limit or for an unknown
        // option.
        applyMagnification();
    }

    @Override
    public void onChoiceSelected(int option) {
        String style = "";
        // Option 3 opens the style dialog instead of inserting; it leaves style empty, as does any
        // unknown option, so nothing is inserted for those.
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
                showStyledTextDialogFragment();
                break;
        }

        if (!style.isEmpty()) {
            insertCell(style);
        }
    }

    public void insertCell(String style) {
        // The style is placed unescaped inside single quotes, so it must be one of the fixed style
        // names used by the two choice handlers.
        String onInsertCellOptionJs = "javascript: var onInsertCellMessage = "
                + "{ 'api': 'notebook', 'version': 1, 'rid': 'INSERT_CELL_OPTION', 'command': 'insertCellAtCursor', 'style': '" + style + "'}; window.postMessage(onInsertCellMessage, '*');";
        loadUrl(onInsertCellOptionJs);
    }

    /**
     * Both cell dialogs report a cancel here. Cancelling the insert-cell dialog does nothing;
     * cancelling the style dialog, which is still added while it cancels, reopens the insert-cell
     * dialog.
     */
    @Override
    public void onDialogCancelled() {
        // The style dialog is checked with isAdded rather than for null, because the field keeps
        // the last dialog even after it has gone.
        if (mWolframCloudStyledTextDialogFragment != null && mWolframCloudStyledTextDialogFragment.isAdded()) {
            showInsertCellDialog();
        }
    }

    @Override
    public void onStyleChosen(int option) {
        String style = "";
        // Options 0 to 5 map to heading styles from Title down to Subsubsection; any other value
        // inserts nothing.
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
            // The same insert message that insertCell builds, carrying the chosen heading style.
            String onInsertCellOptionJs = "javascript: var onInsertCellMessage = "
                    + "{ 'api': 'notebook', 'version': 1, 'rid': 'INSERT_CELL_OPTION', 'command': 'insertCellAtCursor', 'style': '" + style + "'}; window.postMessage(onInsertCellMessage, '*');";
            loadUrl(onInsertCellOptionJs);
        }
    }

    @Override
    public void onFileDeleted(CloudResponse response) {
        // No response (no cloud service) or code 0 (the request failed) means no connection.
        if (response == null || response.code == 0) {
            WolframCloudContentActivity.showErrorDialog(getParentFragmentManager(), true);
        } else if (response.code < 200 || response.code >= 300) {
            WolframCloudContentActivity.showErrorDialog(getParentFragmentManager(), false);
        } else {
            // Result code 13 carries the uuid and the trash flag, telling the caller which file
            // was deleted and from where.
            Intent intent = new Intent();
            intent.putExtra("CLOUD_FILE_UUID", cloudFile.getUuid());
            intent.putExtra("CLOUD_FILE_IS_IN_TRASH", cloudFile.isInTrash());
            intent.putExtra("IS_APP_KILLED_AND_RESTARTED", mIsAppKilledAndRestarted);
            hostActivity.setResult(13, intent);
            hostActivity.finish();
        }
    }

    /**
     * The file was restored from the trash. Its uuid goes back with result code 17, which takes it
     * off the trash listing.
     */
    @Override
    public void onFileRestored(CloudResponse response) {
        // Same checks as onFileDeleted: no response or code 0 means no connection, other codes
        // outside 200 to 299 a server error.
        if (response == null || response.code == 0) {
            WolframCloudContentActivity.showErrorDialog(getParentFragmentManager(), true);
        } else if (response.code < 200 || response.code >= 300) {
            WolframCloudContentActivity.showErrorDialog(getParentFragmentManager(), false);
        } else {
            Intent intent = new Intent();
            intent.putExtra("CLOUD_FILE_UUID", cloudFile.getUuid());
            intent.putExtra("IS_APP_KILLED_AND_RESTARTED", mIsAppKilledAndRestarted);
            hostActivity.setResult(17, intent);
            hostActivity.finish();
        }
    }

    @Override
    public void onRenameRequested(String name, String currentFileExtension, String newFileExtension, boolean isActivityFinish) {
        showChangingFileExtensionDialogFragment(name, currentFileExtension, newFileExtension, isActivityFinish);
    }

    @Override
    public void onRenameCancelled() {

    }

    @Override
    public void onExtensionChosen(boolean isPositiveButton, String name, boolean isActivityFinish) {
        // Positive: the rename is sent with the chosen name. Negative: the rename dialog opens
        // again with two buttons so the user can change the name.
        if (isPositiveButton) {
            RenameDialogFragment.executeRename(name, hostActivity, cloudFile, FileBrowserFragment.this, isActivityFinish);
        } else {
            setRenameMode(true);
        }
    }

    @Override
    public void onRetry() {
        setRenameMode(true);
    }

    @Override
    public void onFileRenamed(CloudResponse response, String name, boolean isPutRequest, boolean isActivityFinish) {
        // Unlike delete and restore, this reads the response without a null check, so the rename
        // task must always pass one.
        String result = response.body;
        if (response.code < 200 || response.code >= 300) {
            // Only a conflict (409) or this exact error body is treated as a name clash. Any
            // other error shows the generic server error dialog.
            if (response.code == 409 || result.equals("{\"errorMsg\":\"File " + name + " already exists.\"}")) {
                showFileNameAlreadyExistsDialogFragment();
            } else {
                WolframCloudContentActivity.showErrorDialog(getParentFragmentManager(), false);
            }
        } else {
            // Success: the local file, the title and the result Intent all take the new name.
            // Result 16 is set now, so it stays the result even if the activity later finishes
            // through exitFile.
            cloudFile.setName(name);
            setActivityTitle(name);

            mRenameCloudFileIntent = new Intent();
            mRenameCloudFileIntent.putExtra("CLOUD_FILE_UUID", cloudFile.getUuid());
            mRenameCloudFileIntent.putExtra("CLOUD_FILE_NEW_FILENAME", name);
            // isPutRequest is reported to the host as the new-or-unnamed notebook flag.
            mRenameCloudFileIntent.putExtra("CLOUD_FILE_IS_NEW_NOTEBOOK_OR_UNNAMED_NOTEBOOK", isPutRequest);
            mRenameCloudFileIntent.putExtra("IS_APP_KILLED_AND_RESTARTED", mIsAppKilledAndRestarted);
            hostActivity.setResult(16, mRenameCloudFileIntent);

            // Without the finish flag the user stays on the page after renaming.
            if (isActivityFinish) {
                hostActivity.finish();
            }
        }
    }

    private void setActivityTitle(String title) {
        if (hostActivity instanceof WolframCloudFileWebViewActivity) {
            ((WolframCloudFileWebViewActivity)hostActivity).titleView.setText(title);
        } else if (hostActivity instanceof WolframCloudContentActivity) {
            ((WolframCloudContentActivity)hostActivity).setTitle(title);
            ((WolframCloudContentActivity)hostActivity).currentTitle = title;
        }

        // Updated whatever the host type, and saved with the instance state.
        fileTitle = title;
    }


    public void exitFile(Activity activity) {
        Intent intent;
        // After a rename the host already holds result 16 with this Intent; otherwise result 4000
        // is set with an empty Intent. Either way the restart flag is added before finishing.
        if (mRenameCloudFileIntent != null) {
            intent = mRenameCloudFileIntent;
        } else {
            intent = new Intent();
            activity.setResult(4000, intent);
        }

        intent.putExtra("IS_APP_KILLED_AND_RESTARTED", mIsAppKilledAndRestarted);

        activity.finish();
    }

    public void resetSelection() {
        // A new raft view is inflated on every call, so the button fields below are rebound each
        // time; showCellInsertionRaft uses them and must run after this.
        RelativeLayout cellInsertionRaftBottomSheetView = (RelativeLayout) hostActivity.getLayoutInflater().inflate(R.layout.cell_insertion_raft,
                bottomSheetLayout, false);
        // raftCallback keeps the dim at 0, and with interception off, touches still reach the page
        // while the raft is showing.
        bottomSheetLayout.showWithSheetView(cellInsertionRaftBottomSheetView, raftCallback);
        bottomSheetLayout.setInterceptContentTouch(false);
        webView.requestFocus();

        mNewCellInsertCellInsertionRaftButton = cellInsertionRaftBottomSheetView.findViewById(R.id.new_cell_insert_cell_insertion_raft_button);
        mInputCellInsertCellInsertionRaftButton = cellInsertionRaftBottomSheetView.findViewById(R.id.input_cell_insert_cell_insertion_raft_button);
        mPasteCellInsertionRaftButton = cellInsertionRaftBottomSheetView.findViewById(R.id.paste_cell_insertion_raft_button);
        mLeftCellInsertionRaftButton = cellInsertionRaftBottomSheetView.findViewById(R.id.left_cell_insertion_raft_button);
        mRightCellInsertionRaftButton = cellInsertionRaftBottomSheetView.findViewById(R.id.right_cell_insertion_raft_button);
        mUpCellInsertionRaftButton = cellInsertionRaftBottomSheetView.findViewById(R.id.up_cell_insertion_raft_button);
        mDownCellInsertionRaftButton = cellInsertionRaftBottomSheetView.findViewById(R.id.down_cell_insertion_raft_button);

        mNewCellInsertCellInsertionRaftButton.setOnClickListener(new NewCellClickListener(this));

        // The input-cell button is shown on tablets only.
        if (app.isTabletDevice()) {
            mInputCellInsertCellInsertionRaftButton.setVisibility(View.VISIBLE);
        }

        mInputCellInsertCellInsertionRaftButton.setOnClickListener(new InputClickListener(this));

        mPasteCellInsertionRaftButton.setOnClickListener(new PasteClickListener(this));
        mLeftCellInsertionRaftButton.setOnClickListener(new NotebookLeftMoveListener(this));
        mRightCellInsertionRaftButton.setOnClickListener(new NavigateRightClickListener(this));
        mUpCellInsertionRaftButton.setOnClickListener(new InsertionRaftUpClickListener(this));
        mDownCellInsertionRaftButton.setOnClickListener(new InsertionRaftDownClickListener(this));
    }

    public void showCellInsertionRaft(List<String> moveSelectionDirections) {
        // The insertion raft maps "in" to the left button, "out" to the right, and "up" and "down"
        // to the vertical buttons. These must match the directions sent by the raft listeners and
        // moveSelectionUp / moveSelectionDown.
        if (moveSelectionDirections.contains("in")) {
            mLeftCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_left_raft));
            mLeftCellInsertionRaftButton.setEnabled(true);
        } else {
            mLeftCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_left_inactive_raft));
            mLeftCellInsertionRaftButton.setEnabled(false);
        }

        if (moveSelectionDirections.contains("out")) {
            mRightCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_right_raft));
            mRightCellInsertionRaftButton.setEnabled(true);
        } else {
            mRightCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_right_inactive_raft));
            mRightCellInsertionRaftButton.setEnabled(false);
        }

        if (moveSelectionDirections.contains("up")) {
            mUpCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_up_raft));
            mUpCellInsertionRaftButton.setEnabled(true);
        } else {
            mUpCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_up_inactive_raft));
            mUpCellInsertionRaftButton.setEnabled(false);
        }

        if (moveSelectionDirections.contains("down")) {
            mDownCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_down_raft));
            mDownCellInsertionRaftButton.setEnabled(true);
        } else {
            mDownCellInsertionRaftButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_down_inactive_raft));
            mDownCellInsertionRaftButton.setEnabled(false);
        }
    }

    public void updateGroupToggle(boolean isClosed) {
        // A closed group offers "open" and an open group offers "close".
        if (isClosed) {
            openCloseGroupButton.setText(R.string.open_group);
        } else {
            openCloseGroupButton.setText(R.string.close_group);
        }
    }

    public void showCellSelectionRaft(List<String> moveSelectionDirections,
                                                NotebookMessageResponse notebookGetElementsMessageResponse) {
        // An empty element list disables the toggle and labels it as open; a null response just
        // enables the toggle and leaves its label as it was.
        if (notebookGetElementsMessageResponse != null && notebookGetElementsMessageResponse.getNotebookElements().isEmpty()) {
            openCloseGroupButton.setEnabled(false);
            updateGroupToggle(true);
        } else {
            openCloseGroupButton.setEnabled(true);
        }

        if (notebookGetElementsMessageResponse != null && !notebookGetElementsMessageResponse.getNotebookElements().isEmpty()) {
            updateGroupToggle(notebookGetElementsMessageResponse.getIsClosed());
        }

        // Evaluate follows the handler's flag for the current selection; selection must exist, so
        // this is for notebook pages only.
        if (selection.isCellEvaluatable) {
            evaluateButton.setEnabled(true);
            evaluateTextView.setEnabled(true);
        } else {
            evaluateButton.setEnabled(false);
            evaluateTextView.setEnabled(false);
        }

        if (moveSelectionDirections.contains("in")) {
            leftButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_left_raft));
            leftButton.setEnabled(true);
        } else {
            leftButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_left_inactive_raft));
            leftButton.setEnabled(false);
        }

        if (moveSelectionDirections.contains("out")) {
            rightButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_right_raft));
            rightButton.setEnabled(true);
        } else {
            rightButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_right_inactive_raft));
            rightButton.setEnabled(false);
        }

        // The selection raft uses "previous" and "next" for its vertical buttons, unlike the
        // insertion raft's "up" and "down".
        if (moveSelectionDirections.contains("previous")) {
            upButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_up_raft));
            upButton.setEnabled(true);
        } else {
            upButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_up_inactive_raft));
            upButton.setEnabled(false);
        }

        if (moveSelectionDirections.contains("next")) {
            downButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_down_raft));
            downButton.setEnabled(true);
        } else {
            downButton.setImageDrawable(ContextCompat.getDrawable(hostActivity, R.drawable.arrow_down_inactive_raft));
            downButton.setEnabled(false);
        }
    }

    public void showKeyboard(String keyboardType) {
        showWCKeyboard(keyboardType);
    }

    private void showWCKeyboard(String keyboardType) {
        // Prepares or updates the keyboard view first; findWCKeyboard then tells whether it is
        // already on screen, and only a keyboard not yet attached is slid in.
        makeKeyboardView(keyboardType);

        if (findWCKeyboard() == null) {
            slideOutWCKeyboard();
        }
    }

    private void makeKeyboardView(String keyboardType) {
        // Three cases: no keyboard on screen inflates a new one; a different type switches both
        // halves, remeasures and recomputes the page shift; the same type with a changed
        // evaluatable flag redraws only the upper half.
        keyboardView = findWCKeyboard();

        if (keyboardView == null) {
            inflateWCKeyboard(keyboardType);
        } else if (!keyboardType.equals(CloudKeyboardView.keyboardType)) {
            setKeyboardPairViewParams(keyboardType);
            resetMeasureKeyboardView();
            adjustForKeyboard(true);
        } else if (WolframCloudKeyboardPairView.isSelectedCellEvaluatable != selection.isCellEvaluatable) {
            WolframCloudKeyboardPairView.isSelectedCellEvaluatable = selection.isCellEvaluatable;
            keyboardView.upperKeyboard.setKeyboardMode(keyboardType);
        }
    }

    private WolframCloudKeyboardPairView inflateWCKeyboard(String keyboardType) {
        // Inflated with mWebContentView only for layout parameters and not attached;
        // slideOutWCKeyboard adds it.
        keyboardView = (WolframCloudKeyboardPairView) hostActivity.getLayoutInflater().inflate(R.layout.keyboard_pair_view, mWebContentView, false);
        keyboardView.bindViews();
        // Back reference the keyboard uses to reach this fragment; its keys act on the WebView set
        // as the target.
        keyboardView.fileFragment = this;
        setKeyboardPairViewParams(keyboardType);
        keyboardView.setTargetView(webView);
        return keyboardView;
    }

    /**
     * The evaluate key follows the selected cell. The lower keyboard goes first, because it
     * records the keyboard type that the upper keyboard's keys are drawn with.
     */
    private void setKeyboardPairViewParams(String keyboardType) {
        WolframCloudKeyboardPairView.isSelectedCellEvaluatable = selection.isCellEvaluatable;
        keyboardView.lowerKeyboard.setKeyboardMode(keyboardType);
        keyboardView.upperKeyboard.setKeyboardMode(keyboardType);
    }

    /**
     * UNSPECIFIED in both directions lets the keyboard report its full natural height, independent
     * of the space left on screen.
     */
    private void resetMeasureKeyboardView() {
        // The measured height read by expandEmptyView and adjustForKeyboard comes from this measure
        // pass.

		/* Measure the keyboard again so its height is
		 * known before it is laid out
		 */
        keyboardView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    private boolean hideWCKeyboard() {
        boolean isSheetShowing = false;
        WolframCloudKeyboardPairView customKeyboardPairView = findWCKeyboard();

        if (customKeyboardPairView != null) {
            // Form and notebook keyboards edit a field in the page, so the page is told the editor
            // lost focus; other keyboard types skip this.
            if (CloudKeyboardView.keyboardType.equals(FORM_KEYBOARD_TYPE) || CloudKeyboardView.keyboardType.equals(NOTEBOOK_KEYBOARD_TYPE)) {
                selection.onEditorBlur(true);
            }

            // The spacer goes away at once, so the page takes back the keyboard's space.
            contentView.setVisibility(View.GONE);
            customKeyboardPairView.startAnimation(mHideKeyboardAnimationSet);

            mWebContentView.removeView(customKeyboardPairView);
            isSheetShowing = true;
        }
        // True only when a keyboard was on screen and has been removed.
        return isSheetShowing;
    }

    public boolean hideOverlays() {
        boolean isKeyboardHidden = false;

        // The page's editors use the app keyboard only, so there is no system keyboard to hide.
        isKeyboardHidden = hideWCKeyboard();

        return isKeyboardHidden;
    }

    private void slideOutWCKeyboard() {
        // Order: close sheets, measure for the height, grow the spacer to that height, attach the
        // keyboard with its slide-in animation, then run KeyboardShownRunnable after the animation
        // duration. mShowKeyboardParams and the controller come from setKeyboardParamsAnimation,
        // so a page must have finished loading first.
        hideMenus();
        resetMeasureKeyboardView();
        expandEmptyView();
        keyboardView.setLayoutAnimation(mShowKeyboardLayoutAnimationController);
        mWebContentView.addView(keyboardView, mShowKeyboardParams);
        handler.postDelayed(new KeyboardShownRunnable(this), mWCKeyboardAnimationDuration);
    }

    private void expandEmptyView() {
        // Valid only after resetMeasureKeyboardView. The spacer starts at height 0 and grows over
        // the same 200 ms as the keyboard slide.
        final int targetHeight = keyboardView.getMeasuredHeight();

        contentView.getLayoutParams().height = 0;
        contentView.setVisibility(View.VISIBLE);

        Animation expandAnimation = new ExpandHeightAnimation(this, targetHeight);

        expandAnimation.setDuration(mWCKeyboardAnimationDuration);
        contentView.startAnimation(expandAnimation);
    }

    private void collapseEmptyView() {
        final int initialHeight = contentView.getMeasuredHeight();

        Animation collapseAnimation = new Animation() {
            @Override
            protected void applyTransformation(float timeValue, Transformation t) {
                if (timeValue == 1) {
                    contentView.setVisibility(View.GONE);
                } else {
                    contentView.getLayoutParams().height = initialHeight - (int) (initialHeight * timeValue);
                    contentView.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        collapseAnimation.setDuration(mWCKeyboardAnimationDuration - 190);
        contentView.startAnimation(collapseAnimation);
    }

    public void adjustForKeyboard(boolean isKeyboardShowing) {
        if (isKeyboardShowing) {
            // cellPositionTo - Form keyboard is smaller in height than Notebook keyboard, so Form's Y movement while Keyboard is showing will be smaller than the one with a Notebook
            int cellPositionTo = FORM_KEYBOARD_TYPE.equals(CloudKeyboardView.keyboardType) ? 85 : 90;
            // selectionOffset is in CSS pixels and is scaled by density to device pixels. For a
            // notebook at top 400 with density 2, this gives (400 + 90) * 2 = 980.
            double cellPositionDistance = (selection.selectionOffset + cellPositionTo) * app.getDisplayMetrics(hostActivity).density;
            int customKeyboardPairViewHeight = keyboardView.getMeasuredHeight();

            int yMovement = (int) (cellPositionDistance - (mCustomWebViewHeight - customKeyboardPairViewHeight));       // Y movement that keeps the focused cell's cursor above the keyboard

            // Example: a distance of 980 with a 1600-pixel WebView and an 800-pixel keyboard gives
            // 980 - 800 = 180, so the page moves up 180 pixels; a distance of 700 gives -100, and
            // the page stays where it is.
            if (yMovement > 0) {
                moveWebViewInYDirection(yMovement);
            }
        } else {
            // Hiding the keyboard resets the shift to zero.
            moveWebViewInYDirection(0);
        }
    }

    private void moveWebViewInYDirection(int yMovement) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCustomWebViewLinearLayout.getLayoutParams();

        // The layout is left alone when the shift is zero and already zero; otherwise the negative
        // top margin lifts the container by yMovement pixels.
        if (yMovement != 0 || layoutParams.topMargin != 0) {
            layoutParams.topMargin = -yMovement;
            mCustomWebViewLinearLayout.setLayoutParams(layoutParams);

            // Only for forms and other non-notebook pages, resetting the shift also posts
            // ScrollRestoreRunnable after half a second.
            if (!isNotebook() && yMovement == 0) {
                handler.postDelayed(new ScrollRestoreRunnable(this), 500);
            }
        }
    }

    private WolframCloudKeyboardPairView findWCKeyboard() {
        // Searches the whole bottom sheet layout, so it finds the keyboard only once the keyboard
        // has been added to mWebContentView inside it.
        return bottomSheetLayout.findViewById(R.id.keyboard_pair_view);
    }

    private void setKeyboardParamsAnimation() {
        mShowKeyboardParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
		mShowKeyboardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Slide the keyboard in from the bottom
		AnimationSet showWCKeyboardAnimationSet = new AnimationSet(true);
		// Moves from one parent height below to its resting place, decelerating, over 200 ms.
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
		// The reverse: from its resting place to one parent height below, accelerating.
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

    /**
     * Builds one paste command from the clipboard and runs it in the page; an empty clipboard does
     * nothing.
     */
    public void paste() {
        ClipData clipData = clipboardManager.getPrimaryClip();

        if (clipData != null) {
            String pasteTextJs = "";
            // Only the first clip item is pasted.
            ClipData.Item item = clipData.getItemAt(0);

            if (clipData.getDescription() != null && clipData.getDescription().getLabel() != null) {
                // A clip labelled "CutCopyData" while the handler holds notebook data pastes that
                // structured data. Any other clip, or that label once the data has been used,
                // pastes the item's text; a clip without text pastes nothing.
                if (clipData.getDescription().getLabel().equals("CutCopyData") && selection.clipboardData != null) {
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
        // clipboardData is inserted as a raw JSON literal, not as a quoted string.
        String pasteTextJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_PASTE_TEXT', 'command': 'pasteData', 'json' : " + selection.clipboardData
                + " };"
                + "window.postMessage(messageData, '*');";
        // Cleared after one use, so a second paste of the same clip falls back to its text.
        selection.clipboardData = null;
        return pasteTextJs;
    }

    private String getPasteTextCommand(ClipData.Item item) {
        // Escape backslashes first so the text cannot end the JavaScript string literal
        String text = item.getText().toString().replace("\\", "\\\\");

        // Example: it's a\b becomes it\'s a\\b. Backslashes must be escaped first; escaping quotes
        // first would double the backslash just added before each quote and end the literal early.
        if (text.contains("'")) {
            text = text.replace("'", "\\'");
        }

        String pasteTextJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_PASTE_TEXT', 'command': 'pasteData', 'text' : '" + text
                + "' };"
                + "window.postMessage(messageData, '*');";
        return pasteTextJs;
    }

    /**
     * The camera writes its picture into this file, which the FileProvider shares under
     * file_provider_authority (xml/file_paths: Pictures under the external files directory).
     */
    public File createImageFile() throws IOException {
        File storageDir = hostActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds its own random digits between prefix and suffix, so two files
        // created in the same millisecond still get different names.
        return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", storageDir);
    }

    /**
     * A camera (51) or storage (52) permission was granted: the action that asked for it goes on.
     */
    public void onPermissionGranted() {
        if (pendingPermissionRequest == 51) {
            // Runs the camera click listener directly with the WebView as the view, so the capture
            // proceeds now that the permission exists.
            new CameraCaptureClickListener(this).onClick(webView);
        } else if (pendingPermissionRequest == 52) {
            continueWithStorageAccess();
        }
    }

    public void continueWithStorageAccess() {
        // The chooser's answer goes to FileChooserCallback through the newer callback slot instead
        // of to a page file input, via onActivityResult with code 6000.
        openFileChooserDialog(null, new FileChooserCallback(this));
    }

    public Bitmap resolveUri(Uri uri) {
        // The decoded image stays at least this many pixels on each side when the source is
        // larger, as calculateInSampleSize chooses.
        final int REQUIRED_SIZE = 300;

        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            // The first pass reads only the dimensions and consumes the stream; the second pass
            // opens the URI again to decode the pixels at the computed sample size, for example 2
            // for a 1200x900 image.
            inputStream = hostActivity.getContentResolver().openInputStream(uri);

            // Decode image size only
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            // Decode with inSampleSize
            options.inSampleSize = calculateInSampleSize(options, REQUIRED_SIZE, REQUIRED_SIZE);
            options.inJustDecodeBounds = false;
            inputStream = hostActivity.getContentResolver().openInputStream(uri);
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

        // Null when the URI cannot be opened or its data cannot be decoded.
        return bitmap;
    }

    public void handlePickedFile(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality 100 is ignored; the bytes become a base64 data URI
            // that the page pastes as an image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] imageData = byteArrayOutputStream.toByteArray();
            String base64Data = "data:image/png;base64," + Base64.encodeToString(imageData, Base64.DEFAULT);

            String pasteImageJs = "javascript:"
                    + "var messageData = { 'api': 'notebook', 'version': 1, 'rid' : 'NAVIGATE_PASTE_TEXT', 'command': 'pasteData', 'image' : {'uri':'" + base64Data + "'}};"
                    + "window.postMessage(messageData, '*');";
            loadUrl(pasteImageJs);
        }
    }

    public void moveSelectionUp(String raftType) {
        String direction;
        // The direction and the rid both follow the raft type. This must match the keys checked in
        // showCellInsertionRaft and showCellSelectionRaft. This is the up arrow of both rafts, and
        // moveSelectionDown the down arrow.
        if (raftType.equals(CELL_INSERTION_RAFT_TYPE)) {
            direction = "up";
        } else {
            direction = "previous";
        }

        String moveSelectionJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': '"
                + (raftType.equals(CELL_INSERTION_RAFT_TYPE) ? "NAVIGATE_UP" : "NAVIGATE_PREVIOUS")
                + "', 'command': 'moveSelection', 'direction' : '"
                + direction
                + "' };"
                + "window.postMessage(messageData, '*');";
        loadUrl(moveSelectionJs);
    }

    public void moveSelectionDown(String raftType) {
        String direction;
        // Insertion raft: rid NAVIGATE_DOWN with direction "down". Selection raft: NAVIGATE_NEXT
        // with direction "next".
        if (raftType.equals(CELL_INSERTION_RAFT_TYPE)) {
            direction = "down";
        } else {
            direction = "next";
        }

        String moveSelectionJs = "javascript:"
                + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': '"
                + (raftType.equals(CELL_INSERTION_RAFT_TYPE) ? "NAVIGATE_DOWN" : "NAVIGATE_NEXT")
                + "', 'command': 'moveSelection', 'direction' : '"
                + direction
                + "' };"
                + "window.postMessage(messageData, '*');";
        loadUrl(moveSelectionJs);
    }

    private void setJavaScripts() {
        // Documentation pages and plain files get nothing. Notebooks get the message bridge, the
        // scroll, selection and autocompletion listeners and the focus script; forms get only the
        // focus script. This runs on each onPageFinished, so every loaded page is set up again.
        if (!isDocumentationUrl && (isNotebook() || WolframCloudContentActivity.isGeneralForm(cloudFile))) {
            if (isNotebook()) {
                setupNotebookApiListener();
                setupScrollPositionChangeListener();
                setupSelectionListener();
                setupAutocompletionsListener();
            }

            loadOnEditorFocusScrollJs();
        }
    }

    private void setupNotebookApiListener() {
        // Forwards each same-origin message event's data as a JSON string to the "Android"
        // handler. Messages the app posts with window.postMessage come from the page's own window
        // and pass the check too; messages from other origins, such as embedded frames, are
        // dropped.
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
        // Registers for selection-change events and asks once for the current selection. If the
        // notebook object is not ready yet, both wait for the 'notebookready' event, which relies
        // on jQuery's $ being on the page.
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
        // Same pattern for scroll-position events: registered at once if the notebook is ready,
        // otherwise on 'notebookready'.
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
        // Same pattern again for autocompletion events.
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

    public void refreshContent() {
        // Its own rid lets the reply be told apart from the initial selection request.
        String getSelectionJs =
                "javascript:"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'BACKING_OUT_OF_DOCUMENTATION_GET_SELECTION', 'command': 'getSelection' };"
                        + "window.postMessage(messageData, '*');";
        loadUrl(getSelectionJs);
    }

    public void dismissBottomSheet() {
        // Selecting an empty element list clears the page selection.
        String getDismissSelectionJs =
                "javascript:"
                        + "var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'DISMISS_SELECTION', 'command': 'selectElements', 'elements' : [] };"
                        + "window.postMessage(messageData, '*');";
        loadUrl(getDismissSelectionJs);
    }

    public void applyMagnification() {
        // Float concatenation yields text such as Magnification:1.2 in the message options.
        String onFontSizeJs = "javascript: var onFontSizeMessage = { 'api': 'notebook', 'version': 1, 'rid': 'MAGNIFICATION', 'command': 'setOptions', 'options': {'Magnification':" + magnification + "}}; window.postMessage(onFontSizeMessage, '*');";
        loadUrl(onFontSizeJs);
    }

    private void loadOnEditorFocusScrollJs() {
        // Starts by blurring the focused element, so no editor stays focused across loads; a
        // DOMFocusIn listener on the body then reports focused editors to Android.onEditorFocus.
        String onEditorFocusScrollJs =
                "javascript: document.activeElement.blur(); "
                        + "var bodyElement = document.body; "
                        + "if(bodyElement.addEventListener) { bodyElement.addEventListener('DOMFocusIn', OnFocusInBody, false);";

        // OnFocusInBody is referenced before its declaration; JavaScript hoists function
        // declarations, so the listener registration still finds it.
        onEditorFocusScrollJs +=
                " }"
                        + " function OnFocusInBody(event) { var eventTarget = event.target; "
                        + "if(eventTarget) {";

        // Notebook editors are textareas and report a position of 0.
        if (isNotebook()) {
            onEditorFocusScrollJs +=
                    " if(eventTarget.tagName == 'TEXTAREA') {"
                            + " Android.onEditorFocus(0); }";
        }

        if (WolframCloudContentActivity.isGeneralForm(cloudFile)) {
            // For text-like inputs the top is summed up the offsetParent chain: an input at
            // offsetTop 40 inside a box at offsetTop 300 reports 340, in CSS pixels.
            onEditorFocusScrollJs +=
                    " if(eventTarget.type == 'text' || eventTarget.type == 'date' || eventTarget.type == 'datetime' || eventTarget.type == 'datetime-local' ||"
                            + " eventTarget.type == 'email' || eventTarget.type == 'hidden' || eventTarget.type == 'month' || eventTarget.type == 'number' ||"
                            + " eventTarget.type == 'password' || eventTarget.type == 'search' || eventTarget.type == 'tel' || eventTarget.type == 'time' ||"
                            + " eventTarget.type == 'url' || eventTarget.type == 'week') { var curtop = 0;"
                            + " if (eventTarget.offsetParent) { do { curtop += eventTarget.offsetTop; } while (eventTarget = eventTarget.offsetParent); var cursorPositionTop = curtop;"
                            + " Android.onEditorFocus(cursorPositionTop); }"
                            + " }";
        }

        // Closes the if(eventTarget) block and the function.
        onEditorFocusScrollJs += " } };";

        loadUrl(onEditorFocusScrollJs);
    }

    public boolean isNotebook() {
        // A new notebook counts as a notebook even before it has its uuid.
        return WolframCloudContentActivity.isWolframNotebook(cloudFile) || WolframCloudContentActivity.isNewNotebook(cloudFile);
    }

    @Override
    public void onConnectionCheckStarted() {

    }

    @Override
    public void onConnectionChecked(WolframCloudConnection connection, boolean isConnected) {
        // Connected with no service yet: the connection is stored and nothing reloads. Connected
        // with a service: after the create-notebook debug switch the notebook is created again;
        // otherwise the switches reset and mUrl reloads with fresh cookies. Not connected: result
        // 11, and the host finishes.
        if (isConnected) {
            if (app.cloudService == null) {
                app.cloudService = connection;
            } else {
                if (mDebugCreateNewNotebookServerSessionExpiry) {
                    mDebugCreateNewNotebookServerSessionExpiry = false;
                    handleNewNotebook(WolframCloudContentActivity.getNewNotebookUrl());
                } else {
                    mDebugServerSessionExpired = false;
                    mDebugServerSessionLoggedOut = false;
                    loadWebView(mUrl);
                }
            }
        } else {
            hostActivity.setResult(11);
            hostActivity.finish();
        }
    }

    @Override
    public void onFetchStarted() {

    }

    @Override
    public void onResponsesFetched(List<String> responses, List<String> urls) {
        try {
            // This is read before initialize replaces cloudFile, so it reflects the file as it
            // was. The title is set only for a file that was not new, which keeps a new
            // notebook's "unnamed" title.
            boolean isNotNewNotebookEqualToInitialIsNewNotebookAPITest = !WolframCloudContentActivity.isNewNotebook(cloudFile);

            // The info reply is a bare list of files, which the parser reads as the "files" member.
            initialize(mUrl, (CloudFile) JsonUtil.parseCloudFileList("{\"files\":" + responses.get(0) + "}", mUrl).get(0));

            if (isNotNewNotebookEqualToInitialIsNewNotebookAPITest) {
                setActivityTitle(cloudFile.getTitle());
            }
        } catch (IOException e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Reading JSON Exception: " + e);
        }
    }

    public boolean isExternalUrl(String url) {
        boolean isServerSessionExpired = false;

        String serverUrl = app.cloudServer,
                serverUrlTrimmed = ".";
        if (serverUrl.startsWith("www.") && !serverUrl.startsWith("www.wolframcloud.")) {
            // Keeps the server prefix that follows 'www.', e.g. '.devel.'
            serverUrlTrimmed = serverUrl.substring(4);

            if (serverUrlTrimmed.contains(".")) {
                serverUrlTrimmed = "." + serverUrlTrimmed.substring(0, serverUrlTrimmed.indexOf(".") + 1);

            }
        }

        if (url != null) {
            // True for the sign-in check and logout pages, the login host, or the bare server root
            // over https or http; all of these mean the session is gone. A null URL gives false.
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
        // Posts the URI's bytes as the request body to mUrl.
        webView.postUrl(mUrl, convertUriToByteArray(uri));
    }

    private byte[] convertUriToByteArray(Uri uri) {
        try {
            InputStream inputStream = hostActivity.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                // The whole content is read into memory; null comes back when the URI cannot be
                // opened or read.
                byte[] byteArray = Okio.buffer(Okio.source(inputStream)).readByteArray();
                inputStream.close();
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
        mWolframCloudFileWebViewFragment.startActivityForResult(intent, 6000);
    }

    /**
     * Routes both the older openFileChooser and onShowFileChooser into openFileChooserDialog,
     * filling whichever callback slot the running WebView uses.
     */
    private class CloudFileWebChromeClient extends WebChromeClient {
        public void openFileChooser(ValueCallback<Uri> valueCallbackFromJellyBeanBeforeLollipopArgument, String acceptType, String capture) {
            openFileChooserDialog(valueCallbackFromJellyBeanBeforeLollipopArgument, null);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true tells the WebView its callback will be answered, which
            // onActivityResult does.
            openFileChooserDialog(null, filePathCallback);
            return true;
        }
    }

    /**
     * Development and test servers may present a certificate for another host name. It is
     * accepted only when it chains to the private CA; other SSL errors cancel the load.
     */
    public static void handleSslError(SslErrorHandler handler, SslError error) {
            WolframCloudApplication app = WolframCloudApplication.instance;
            // Only a host-name mismatch on a development server is examined; every other error,
            // and every error on other servers, cancels the load.
            if (app.isDevelopmentServer() && error.getPrimaryError() == SslError.SSL_IDMISMATCH) {
                boolean certificateVerified = false;
                SslCertificate sslCertificate = error.getCertificate();
                String subjectDn = sslCertificate.getIssuedTo().getDName();
                Log.d("Wolfram Cloud", "subjectDN: " + subjectDn);

                try {
                    // SslCertificate keeps its X509Certificate in a private field
                    Field externalRep = sslCertificate.getClass().getDeclaredField("mX509Certificate");
                    externalRep.setAccessible(true);

                    X509Certificate x509Certificate = (X509Certificate) externalRep.get(sslCertificate);
                    // The leaf certificate is checked on its own, as a chain of one, with auth
                    // type "RSA"; the first X509 trust manager that accepts it lets the load
                    // proceed.
                    X509Certificate[] x509CertificateChain = {x509Certificate};

                    // Accept the certificate only if a trust manager of the Wolfram CA trusts it
                    for (TrustManager trustManager : app.getCloudService()
                            .createTrustManagerFactory(app.signingCertificate).getTrustManagers()) {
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
                    // A failed read of the private field leaves the flag false, so the load is
                    // cancelled.
                    Log.e("Wolfram Cloud", "Certificate Verification failed", e);
                }

                Log.d("Wolfram Cloud", "Certificate verification : " + certificateVerified);

                if (certificateVerified) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            } else {
                handler.cancel();
            }
    }

    /**
     * Per-page hooks of the WebView: SSL errors, link handling, per-load script setup and serving
     * bundled fonts from the app's assets.
     */
    private class CloudFileWebViewClient extends WebViewClient {
        /**
         * Set on the first session page this client sees and not reset here, so the reconnect
         * starts at most once per client.
         */
        private boolean mIsServerSessionExpiryHandled = false;

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handleSslError(handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideUrlLoadingCommon(view, url);
        }

        private boolean shouldOverrideUrlLoadingCommon(WebView view, String url) {
            boolean isOverrideUrlLoading = true;

            // For app pages every link is consumed here and never loaded by the WebView: session
            // pages start a reconnect, links off the cloud host and the account host open in a
            // custom tab, and links on the cloud host are not loaded. Documentation pages navigate
            // normally.
            if (!isDocumentationUrl) {
                if (isExternalUrl(url)) {
                    if (!mIsServerSessionExpiryHandled) {
                        mIsServerSessionExpiryHandled = true;
                        WolframCloudContentRecyclerViewFragment.startCloudRequest(FileBrowserFragment.this);
                    }
                } else if (!url.contains(app.getBaseUrl().substring(app.getBaseUrl().indexOf("/")))
                        && !url.contains("account.fenvetra.com")) {
                    LoginFragment.openUrlInCustomTab(url, FileBrowserFragment.this);
                }
            } else {
                isOverrideUrlLoading = false;
            }

            return isOverrideUrlLoading;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Forms have the app keyboard removed when a page starts and again when it finishes.
            if (WolframCloudContentActivity.isGeneralForm(cloudFile)) {
                hideOverlays();
            }

            // Scripts are injected first, then the keyboard animations prepared; documentation
            // pages skip the keyboard setup.
            setJavaScripts();

            if (!isDocumentationUrl) {
                setKeyboardParamsAnimation();
            }

            // This height is taken before any keyboard shift. adjustForKeyboard measures against it.
            mCustomWebViewHeight = webView.getHeight();

            hideLoadingBackgroundWithProgressBar();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (WolframCloudContentActivity.isGeneralForm(cloudFile)) {
                hideOverlays();
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // shouldInterceptRequest runs off the main thread. The cookies were set once for the
            // cloud URL before loading.
            for (int i = 0; i < WolframCloudApplication.fontNames.size(); i++) {
                // Example: a URL ending "/SourceSansPro-Black-v2.ttf" has extension "ttf" and the
                // name "SourceSansPro-Black" between the last "/" and the last "-"; if both are
                // listed, fonts/SourceSansPro/SourceSansPro-Black.ttf is served. A query string
                // after the extension stops the match, since everything after the last dot is
                // compared.
                for (int j = 0; j < WolframCloudApplication.fontExtensions.size(); j++) {
                    if (url.substring(url.lastIndexOf(".") + 1).equals(WolframCloudApplication.fontExtensions.get(j))
                    && url.contains("/")
                    && url.contains("-") && url.lastIndexOf("/") + 1 < url.lastIndexOf("-")
                    && url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("-")).equals(WolframCloudApplication.fontNames.get(i))
                    && url.lastIndexOf(".") + 1 < url.length()) {
                        // The index j selects the MIME type as well, so fontMimeTypes must stay in
                        // the same order as fontExtensions.
                        return getWebResourceResponseFromAsset(WolframCloudApplication.fontNames.get(i) + "." + WolframCloudApplication.fontExtensions.get(j), j);
                    }
                }
            }

            // No match: the WebView loads the resource from the network as usual.
            return super.shouldInterceptRequest(view, url);
        }

        private WebResourceResponse getWebResourceResponseFromAsset(String fileName, int position) {
            WebResourceResponse webResourceResponse = null;
            // A missing asset is ignored and null is returned, so the request falls back to the
            // network.
            try {
                // format of asset file name: fonts/(font_family_name)/asset e.g fonts/SourceSansPro/SourceSansPro-Black.ttf
                webResourceResponse = getUtf8EncodedCssWebResourceResponse(hostActivity.getAssets().open("fonts/" + getFolderOfAsset(fileName) + "/" + fileName), position);
            } catch (final IOException ignored) {}
            return webResourceResponse;
        }

        private WebResourceResponse getUtf8EncodedCssWebResourceResponse(InputStream data, int position) {
            // The MIME type is taken by the same index as the matched extension.
            return new WebResourceResponse(WolframCloudApplication.fontMimeTypes.get(position), "UTF-8", data);
        }

        private String getFolderOfAsset(String mFontFileName) {
            String fontFolderName = "";

            // The folder is the font family: the name up to its first "-" or ".", for example
            // "SourceSansPro" for "SourceSansPro-Black.ttf".
            fontFolderName = mFontFileName.split("[-.]")[0];

            return fontFolderName;
        }
    }
}
