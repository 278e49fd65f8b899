/*
 * Runs a single sign-on flow in a WebView and turns its page navigation into sign-in state for the
 * app. onViewCreated picks the start URL and login state, attaches SSOWebViewClient and
 * ProgressChromeClient, then loads through loadUrlWithCookies, which injects the stored
 * remember-me cookie only for signed-in loads of cloud hosts. Every navigation goes through
 * handleUrlOverride, which captures cookies, refreshes the session in the background, or, on
 * reaching the target URL, opens the menu with request code 3500. That menu's result comes back in
 * onActivityResult to sign out or finish. State is shared through the application object's fields
 * and the fragment's loginState and signingOut flags, which the clients reach through the hosting
 * activity.
 */
package com.fenvetra.android.cloud.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.fenvetra.android.cloud.R
import com.fenvetra.android.cloud.WolframCloudApplication
import com.fenvetra.android.cloud.activity.WolframCloudSSOActivity

import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import util.ActivityLauncher

/**
 * The host must be WolframCloudSSOActivity: onViewCreated casts the activity to it and the web
 * clients cast the WebView's context to it, so any other host throws ClassCastException.
 */
class WolframCloudSSOFragment : Fragment() {
    /**
     * Bundle keys used by onSaveInstanceState and read back in onViewCreated.
     */
    private val urlKey = "URL"
    private val titleKey = "TITLE"
    var url: String? = null
    var title: String? = null
    /**
     * Starts at -1 until onViewCreated sets 0 or 1; only the value 1 makes loadUrlWithCookies
     * inject the remember-me cookie.
     */
    var loginState = -1 // 0: signed out, 1: signed in
    /**
     * Set in onActivityResult before the sign-out reload, and cleared by onPageFinished once the
     * sign-in page loads, so the progress overlay shows signing-out text in between.
     */
    var signingOut = false
    private val cloudApplication: WolframCloudApplication = WolframCloudApplication.getWolframCloudApplication()
    /**
     * Publicly readable so other classes can reach the WebView, but only this fragment assigns it.
     */
    lateinit var mWebView: WebView
        private set
    private lateinit var mCloudSSOFragmentView: View
    private lateinit var mWolframCloudSSOActivity: WolframCloudSSOActivity
    private lateinit var mProgressBarLinearLayout: LinearLayout
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mLoadingSSOTextView: TextView
    inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, progress: Int) {
            // Above 85 the page is treated as loaded: at 90 the overlay is hidden and its
            // background removed, while at 50 it stays visible.
            if (progress > 85) {
                mProgressBarLinearLayout.setBackgroundColor(Color.TRANSPARENT)
                mProgressBar.visibility = View.GONE
                mLoadingSSOTextView.visibility = View.GONE
                mLoadingSSOTextView.background = null
            } else {
                // During sign-out a white background hides the page being cleared; otherwise the
                // page shows through the spinner.
                if (signingOut) {
                    mProgressBarLinearLayout.setBackgroundColor(Color.WHITE)
                } else {
                    mProgressBarLinearLayout.setBackgroundColor(Color.TRANSPARENT)
                }
                // The first matching case wins, so signing out takes precedence over a signed-in
                // loginState.
                val loadingText = if (signingOut) {
                    R.string.signing_out
                } else if (loginState == 1) {
                    R.string.ssosignin_progress_dialog_fragment_message
                } else {
                    R.string.loading
                }
                mLoadingSSOTextView.setText(loadingText)
                mProgressBar.visibility = View.VISIBLE
                mLoadingSSOTextView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A nested class with no outer instance: it reaches fragment state only through the activity
     * cast from the WebView's context and the companion's application reference.
     */
    class SSOWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            val ssoActivity = view?.context as WolframCloudSSOActivity
            // A null or malformed URL makes URL(url) throw, and url!! would too; the catch below
            // swallows both, so such pages leave the title and menu unchanged.
            try {
                val host = URL(url).host
                // Only cloud hosts update the menu and title; third-party SSO pages keep whatever
                // title was last set.
                if (host.endsWith(".vendor.example") || host.endsWith(".vendorcloud.example")) {
                    // Reaching the sign-in page ends the sign-out phase unless ssoActivity.v().E
                    // is set.
                    if (url!!.endsWith("oauth2/sign-in") && !ssoActivity.v().E) {
                        ssoActivity.ssoFragment().signingOut = false
                    }
                    if (url.endsWith("oauth2/sign-in") ||
                        url.endsWith("sign-in-method") ||
                        url.endsWith("enter-password") ||
                        url.contains("vendor-id-terms-of-use.html") ||
                        url.contains("privacy/vendor")
                    ) {
                        ssoActivity.invalidateOptionsMenu()
                    }
                    // Checks run in order, so an oauth2/sign-in URL matches the first branch
                    // because it ends with "sign-in", while one ending in "sign-in-method" does
                    // not and falls to the next branch.
                    val title = if (url.contains("auth/sign-in") ||
                         url.endsWith("sign-in") ||
                         url.contains("login/j_spring_security_check") ||
                         url.contains("login/oauth2/authorize?client_id") ||
                         url.contains("j_spring_oauth_security_check?createAccount=false&targetUrl") ||
                         url.contains("auth/confirm-access/vendorcloud?createAccount=false") ||
                         url.contains("auth/authorize?requestToken")
                    ) {
                        mWolframCloudApplication.getString(R.string.sign_in)
                    } else if (url.endsWith("sign-in-method")) {
                        mWolframCloudApplication.getString(R.string.select_sign_in_method)
                    } else if (url.endsWith("enter-password")) {
                        mWolframCloudApplication.getString(R.string.enter_your_password)
                    } else if (url.contains("vendor-id-terms-of-use.html")) {
                        mWolframCloudApplication.getString(R.string.terms_of_service)
                    } else if (url.contains("privacy/vendor")) {
                        mWolframCloudApplication.getString(R.string.privacy_policy)
                    } else {
                        // redirected to a third-party site for SSO
                        mWolframCloudApplication.getString(R.string.login)
                    }
                    ssoActivity.setActionBarTitle(title)
                }
            } catch (ignored: Exception) {
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            errorResponse.statusCode
        }

        /**
         * super is not called, so what happens to the handler is left to SslErrorHelper once the
         * background work below finishes.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            var showCertificate = false
            if (mWolframCloudApplication.shouldResolveSslErrors()) {
                showCertificate = true
            }
            var shibIntervention = false
            val viewUrl = if (view != null) view.url else null
            // Pages on this specific shibboleth host always get the certificate shown and set the
            // session's Shibboleth intervention flag instead of refreshing the session.
            if (viewUrl != null && viewUrl.contains("shibboleth1.vendor.example")) {
                showCertificate = true
                shibIntervention = true
            }
            val resolveSslError = showCertificate
            // Session work runs on the shared IO scope; the handler is passed on the Main
            // dispatcher only after it completes.
            coroutineScope.launch {
                if (shibIntervention) {
                    mWolframCloudApplication.cloudSession().setShibbolethIntervention(true)
                } else {
                    mWolframCloudApplication.refreshSession(false, false, true)
                }
                withContext(Dispatchers.Main) {
                    SslErrorHelper.handleSslError(handler, error, mWolframCloudApplication.cloudSession(), resolveSslError)
                }
            }
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            return super.shouldInterceptRequest(view, request)
        }

        /**
         * Both overloads return true so the WebView never loads on its own; handleUrlOverride does
         * any loading through loadUrlWithCookies.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val ssoActivity = view.context as WolframCloudSSOActivity
            handleUrlOverride(ssoActivity, view, request.url.toString())
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val ssoActivity = view?.context as WolframCloudSSOActivity
            handleUrlOverride(ssoActivity, view, url)
            return true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 3500 is the request code passed to ActivityLauncher.startMenuForResult in onResume and
        // handleUrlOverride.
        if (requestCode == 3500) {
            when (resultCode) {
                10,
                11 -> {
                    // clear web view
                    signingOut = true
                    mWolframCloudSSOActivity.invalidateOptionsMenu()
                    clearSession()
                    // With loginState 0, loadUrlWithCookies reloads the page without injecting the
                    // now-cleared remember-me cookie.
                    loginState = 0
                    loadUrlWithCookies(url, mWebView, loginState)
                    cloudApplication.releaseWebView(mWebView)
                }
                12 -> requireActivity().finish()
                else -> {
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Lets the fragment contribute to the options menu that onActivityResult and
        // onPageFinished invalidate.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept so onViewCreated can look up the WebView and progress views from it.
        mCloudSSOFragmentView = inflater.inflate(R.layout.cloud_sso_frag, container, false)
        return mCloudSSOFragmentView
    }

    override fun onResume() {
        super.onResume()
        // When the app asks to reopen the menu and a signed-in session exists, the menu is shown
        // again with the same request code.
        if (cloudApplication.reopenMenuOnResume) {
            if (cloudApplication.ssoSignedIn &&
                (cloudApplication.cloudSession() != null)
            ) {
                loginState = 1
                ActivityLauncher.startMenuForResult(activity as AppCompatActivity?, 3500)
            }
        } else if (::mWolframCloudSSOActivity.isInitialized) {
            if (!mWolframCloudSSOActivity.isSettingsOpen() &&
                loginState != 1
            ) {
                // Outside settings and not signed in, a stale ssoSignedIn flag is cleared so a
                // later onViewCreated starts signed out.
                cloudApplication.ssoSignedIn = false
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only non-null values are stored; a missing key reads back as null in onViewCreated.
        url?.let { outState.putString(urlKey, it) }
        title?.let { outState.putString(titleKey, it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mWolframCloudSSOActivity = activity as WolframCloudSSOActivity
        // A restored state reuses the last URL and title; a fresh start uses the sign-in URL.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(urlKey)
            title = savedInstanceState.getString(titleKey)
        } else {
            title = cloudApplication.getString(R.string.sign_in)
            url = signInUrl
        }
        // A signed-in start needs both the flag and a saved cookie; the flag is then consumed, so
        // it takes effect once.
        if (cloudApplication.ssoSignedIn &&
            cloudApplication.rememberMeCookie != null
        ) {
            loginState = 1
            cloudApplication.ssoSignedIn = false
        } else {
            loginState = 0
        }
        mWolframCloudSSOActivity.setActionBarTitle(title)
        mWolframCloudSSOActivity.homeIconView?.visibility = View.GONE // remove home icon
        mWebView = mCloudSSOFragmentView
            .findViewById<View>(R.id.cloud_sso_frag_web_view) as WebView
        mWebView.webViewClient = SSOWebViewClient()
        mWebView.webChromeClient = ProgressChromeClient()
        mWebView.settings.builtInZoomControls = true
        mWebView.settings.displayZoomControls = false
        mWebView.settings.javaScriptEnabled = true
        // The app version is appended so requests carry it in the user agent.
        var userAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-G111F) AppleWebKit/605.1.15 (KHTML, like Gecko)"
        userAgent += " VendorCloud-Android/" + cloudApplication.appVersion()
        mWebView.settings.userAgentString = userAgent
        // When starting signed out, the WebView is passed to releaseWebView before the first load.
        if (loginState == 0) {
            cloudApplication.releaseWebView(mWebView)
        }
        // These must be assigned before the load on the next line, because ProgressChromeClient
        // reads these lateinit fields on each progress callback.
        mProgressBarLinearLayout = mCloudSSOFragmentView.findViewById(R.id.cloud_sso_frag_loading_cloud_file_progressbar_layout)
        mProgressBar = mCloudSSOFragmentView.findViewById(R.id.cloud_sso_frag_loading_cloud_file_progressbar_view)
        mLoadingSSOTextView = mCloudSSOFragmentView.findViewById(R.id.cloud_sso_frag_loading_cloud_file_text_view)
        loadUrlWithCookies(url, mWebView, loginState)
    }

    companion object {
        private val mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication()
        /**
         * Lives with the class rather than any fragment instance, so launched work is not tied to
         * a fragment's lifecycle.
         */
        val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

        /**
         * Forces mobile=true: "a?x=1&mobile=false" becomes "a?x=1&mobile=true", "a?x=1" becomes
         * "a?x=1&mobile=true", and null comes back as null.
         */
        fun withMobileParam(url: String?): String? {
            var url = url
            if (url != null && !url.contains("mobile=true")) {
                if (url.contains("mobile=false")) {
                    url = url.replace("mobile=false", "mobile=true")
                } else {
                    url = "$url&mobile=true"
                }
            }
            return url
        }

        // sign in url
        val signInUrl: String
            get() = mWolframCloudApplication.cloudBaseUrl() +
                    "signin?targetUrl=" + mWolframCloudApplication.getString(R.string.sso_target_url)

        /**
         * URLs containing "confirm-access" get the mobile parameter in handleUrlOverride before
         * loading.
         */
        fun isConfirmAccessUrl(url: String?): Boolean {
            return url != null && url.contains("confirm-access")
        }

        fun isOauthCallbackUrl(url: String?): Boolean {
            return url != null && url.contains(
                "j_spring_oauth_security_check?targetUrl=" + mWolframCloudApplication.getString(R.string.sso_target_url)
            )
        }

        fun isAuthorizeUrl(url: String?): Boolean {
            return url != null && url.contains("/auth/authorize?requestToken=")
        }

        /**
         * With cookies null, the cookie string stored for url is read from CookieManager instead.
         */
        fun saveRememberMeCookie(url: String?, cookies: String?) {
            val cookieString = cookies ?: CookieManager.getInstance().getCookie(url)
            var authCookieValue: String? = null
            run {
                // Scans ";"-separated entries and keeps the text after the first "=" of the first
                // entry naming the remember-me cookie; "a=1;
                // SPRING_SECURITY_REMEMBER_ME_COOKIE=abc" yields "abc". return@run stops at the
                // first match.
                cookieString?.split(";")?.forEach { keyvalue ->
                if (keyvalue.contains("SPRING_SECURITY_REMEMBER_ME_COOKIE")) {
                    val keyvaluePair = keyvalue.split("=")
                    authCookieValue = keyvaluePair[1]
                    return@run
                }
            } }
            // When no entry matches, the stored cookie is overwritten with null.
            mWolframCloudApplication.rememberMeCookie = authCookieValue
        }

        /**
         * True for the two cloud host suffixes or the base URL's host, compared without case; a
         * null or malformed URL gives false.
         */
        private fun isCloudUrl(url: String?): Boolean {
            return try {
                val host = URL(url).host
                host.endsWith(".vendor.example") || host.endsWith(".vendorcloud.example") ||
                    host.equals(URL(mWolframCloudApplication.cloudBaseUrl()).host, ignoreCase = true)
            } catch (e: Exception) {
                false
            }
        }

        fun loadUrlWithCookies(url: String?, webView: WebView, loginState: Int?) {
            // The cookie is injected only for signed-in loads of cloud hosts and flushed so it is
            // persisted before the load starts; other loads go out with whatever cookies are
            // already stored.
            if (loginState != null && loginState == 1 && isCloudUrl(url)) {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                cookieManager.setCookie(
                    url,
                    "SPRING_SECURITY_REMEMBER_ME_COOKIE=" + mWolframCloudApplication.rememberMeCookie
                )
                cookieManager.flush()
            }
            // A null URL loads nothing.
            url?.let { webView.loadUrl(it) }
        }

        // returns true if navigation handled by customized url loading
        fun handleUrlOverride(activity: AppCompatActivity, webView: WebView?, url: String?): Boolean {
            // The branches are exclusive: an authorize URL saves the cookie, an OAuth callback
            // captures session cookies and refreshes the session in the background, and only the
            // exact target URL skips loading.
            var url = url
            if (isAuthorizeUrl(url)) {
                saveRememberMeCookie(url, null)
            } else if (isOauthCallbackUrl(url)) {
                mWolframCloudApplication.cloudSessionCookies =
                    CookieManager.getInstance().getCookie(url)
                coroutineScope.launch {
                    mWolframCloudApplication.refreshSession(
                        true,
                        false,
                        false
                    )
                }
            } else if (url == mWolframCloudApplication.getString(R.string.sso_target_url)) { // signed in
                // Read back by onResume and onViewCreated to restore the signed-in state after the
                // menu returns.
                mWolframCloudApplication.ssoSignedIn = true // for onResume
                ActivityLauncher.startMenuForResult(activity, 3500)
                return true
            } else if (isConfirmAccessUrl(url)) {
                url = withMobileParam(url)
            }
            val ssoActivity = activity as WolframCloudSSOActivity
            // When ssoActivity.v().E is set the load goes out with loginState 0, so no cookie is
            // injected.
            val loginState = if (ssoActivity.v().E) {
                0
            } else {
                ssoActivity.ssoFragment().loginState
            }
            if (webView != null) {
                loadUrlWithCookies(url, webView, loginState)
            }
            // Every path returns true, including those that load nothing because webView is null.
            return true
        }

        fun clearSession() {
            // The signed-in account is dropped only when the app is configured to do so; the
            // cookie, session info and sign-in flag are always cleared.
            if (mWolframCloudApplication.clearsAccountOnSignOut) {
                mWolframCloudApplication.signedInAccount = null
            }
            mWolframCloudApplication.rememberMeCookie = null
            mWolframCloudApplication.sessionInfo = null
            mWolframCloudApplication.ssoSignedIn = false
        }
    }
}
