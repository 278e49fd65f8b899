/*
 * Runs the sign-in screen. It places one of two fragments in a single container and on the back
 * stack: an EPC sign-in fragment when the server lies outside the default cloud domain, and an SSO
 * fragment otherwise. When the ServerChangeListener callback receives a different server, it
 * clears the session, removes the SSO fragment and makes the same choice again. Back presses
 * either step through the SSO web view's history or return to the default server. onCreate must
 * run first, because it binds fragmentManager and the toolbar views that the other methods read.
 */
package com.fenvetra.android.cloud.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import com.fenvetra.android.cloud.R
import com.fenvetra.android.cloud.WolframCloudApplication
import com.fenvetra.android.cloud.data.CompleteProData
import com.fenvetra.android.cloud.fragment.ServerChangeDialogFragment
import com.fenvetra.android.cloud.fragment.ServerChangeListener
import com.fenvetra.android.cloud.fragment.WolframCloudEPCSignInFragment
import com.fenvetra.android.cloud.fragment.WolframCloudSSOFragment

/**
 * Both fragments share one container, so currentFragment and findFragment decide which flow is
 * active and which handler applies.
 */
class WolframCloudSSOActivity : AppCompatActivity(), ServerChangeListener
{
    // *********************************************************************************************
    // PRIVATE
    // *********************************************************************************************

    private val ssoFragmentTag = "CloudSSOFragment"
    private val epcSignInFragmentTag = "CloudEPCSignInFragment"
    // Read from the singleton when the activity is constructed. onCreate null-checks it, but the
    // other methods use it directly.
    private val application = WolframCloudApplication.instance

    // Assigned in onCreate. onActivityResult is the only method that checks whether it has been
    // set.
    private lateinit var fragmentManager: FragmentManager
    // Cached fragment references, which are null after recreation. Methods refill them from the
    // container or the tag when they need them.
    private var epcSignInFragment: WolframCloudEPCSignInFragment? = null
    private var ssoFragment: WolframCloudSSOFragment? = null

    private fun showEpcSignInFragment(): Boolean
    {
        val server = application.server
        if(server != null && !server.contains("wolframcloud.com"))
        {
            if(epcSignInFragment == null)
            {
                epcSignInFragment = WolframCloudEPCSignInFragment()
            }

            // Adds the fragment only when it is not already on top, so repeated calls do not stack
            // duplicate copies.
            if(WolframCloudContentActivity.currentFragment(fragmentManager)
                   !is WolframCloudEPCSignInFragment)
            {
                fragmentManager.beginTransaction()
                    .add(fragmentContainerId, epcSignInFragment!!, epcSignInFragmentTag)
                    .addToBackStack(epcSignInFragmentTag)
                    .commit()
            }

            return true
        }

        return false
    }

    // Pops the top back-stack entry, such as the EPC fragment, before adding the SSO fragment, so
    // SSO takes its place instead of sitting above it. On an empty back stack the pop does
    // nothing.
    private fun showSsoFragment()
    {
        if(ssoFragment == null)
        {
            ssoFragment = WolframCloudSSOFragment()
        }

        if(WolframCloudContentActivity.currentFragment(fragmentManager)
               !is WolframCloudSSOFragment)
        {
            fragmentManager.popBackStackImmediate()
            fragmentManager.beginTransaction()
                .add(fragmentContainerId, ssoFragment!!, ssoFragmentTag)
                .addToBackStack(ssoFragmentTag)
                .commit()
        }
    }


    // *********************************************************************************************
    // PUBLIC
    // *********************************************************************************************

    val fragmentContainerId = R.id.fragment_container

    // Returns the cached fragment when there is one. Otherwise it looks in the container, but only
    // while state is not saved; once state has been saved, it creates a fresh instance that is
    // never added to the fragment manager.
    fun findSsoFragment(): WolframCloudSSOFragment
    {
        if(ssoFragment == null)
        {
            if(!fragmentManager.isStateSaved)
            {
                ssoFragment = WolframCloudApplication.findFragment(
                    fragmentManager,
                    fragmentContainerId)
                         as? WolframCloudSSOFragment
            }
            else
            {
                ssoFragment = WolframCloudSSOFragment()
            }
        }

        return ssoFragment!!
    }

    override fun changeServer(server: String?)
    {
        // The comparison happens before the assignment, which is what makes the reset below run
        // only when the server actually changes. The assignment must also come before
        // showEpcSignInFragment, which reads application.server.
        val serverChanged = application.server != server
        application.server = server
        if(serverChanged)
        {
            CompleteProData()
            // Cookies, the session token and the user info belong to the old server, so all three
            // are dropped together.
            CookieManager.getInstance().removeAllCookies(null)
            application.sessionToken = null
            application.userInfo = null
        }

        // Remove the SSO Fragment from the back stack if it is there
        val ssoFragment = WolframCloudApplication.findFragment(
            fragmentManager,
            fragmentContainerId)
        // Pops only when the container currently holds the SSO fragment, so that re-showing does
        // not leave an old SSO entry underneath.
        if(ssoFragment is WolframCloudSSOFragment)
        {
            fragmentManager.popBackStackImmediate()
        }

        // Display the EPC Sign In
        if(!showEpcSignInFragment())
        {
            showSsoFragment()
        }
    }

    // Forwards the result to whichever fragment is in the container and refreshes the matching
    // cached reference. If that fragment is of neither type, nothing is forwarded.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, intent)

        if(::fragmentManager.isInitialized)
        {
            val fragment = WolframCloudApplication.findFragment(fragmentManager, fragmentContainerId)
            if(fragment is WolframCloudSSOFragment)
            {
                ssoFragment = fragment
                fragment.onActivityResult(requestCode, resultCode, intent)
            }
            else if(fragment is WolframCloudEPCSignInFragment)
            {
                epcSignInFragment = fragment
                fragment.onActivityResult(requestCode, resultCode, intent)
            }
        }
    }

    // Handles the two flows differently. In SSO, it walks the web view's history until the home
    // title appears, then finishes. In EPC, it pops and switches to the default server. With any
    // other fragment on top, the press is ignored.
    override fun onBackPressed()
    {
        if(WolframCloudContentActivity.currentFragment(fragmentManager)
               is WolframCloudSSOFragment)
        {
            // Falls back to the container's fragment when the cache is empty, for example after
            // recreation.
            ssoFragment = (ssoFragment
                           ?: WolframCloudApplication.findFragment(
                               fragmentManager,
                               fragmentContainerId) as WolframCloudSSOFragment)

            ssoFragment?.let {
                // Reads the title through the fragment's reference back to this activity. It is
                // the same view that onCreate binds.
                val actionBarTitle = it.wolframCloudSSOActivity.actionBarTitleView.text

                // Move the cloud browser back in its history stack if we haven't reached the
                // home page yet
                if(actionBarTitle == null || !actionBarTitle.equals(it.appContext.getString(
                        R.string.wc_sso_title)))
                {
                    if(it.webView.canGoBack())
                    {
                        it.webView.goBack()
                        return
                    }
                }

                // This is reached at the home page or when the web view has no history left.
                finish()
            }
        }
        else if(WolframCloudContentActivity.currentFragment(fragmentManager)
                is WolframCloudEPCSignInFragment)
        {
            // Pop back and return to the default wolframcloud.com server
            fragmentManager.popBackStackImmediate()
            // Trace from a custom server: serverChanged is true, so the session is cleared.
            // showEpcSignInFragment then returns false for this domain, and showSsoFragment adds
            // SSO.
            changeServer("www.wolframcloud.com")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        if(application != null && !application.isTablet)
        {
            // Portrait is forced only on non-tablets. Tablets keep the default orientation.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_wcsso)

        // This must be set before the fragment calls at the end of onCreate and before any other
        // method that uses fragmentManager.
        fragmentManager = supportFragmentManager

        toolbar = findViewById(R.id.toolbar)
        val toolbarWithSeparator = toolbar.findViewById<LinearLayout>(R.id.toolbar_with_separator)
        closeButton = toolbar.findViewById(R.id.close_button)
        closeButton.setOnClickListener { finish() }

        var overflow = toolbar.overflowIcon
        // Tints the toolbar's overflow icon white, if it has one.
        overflow?.let {
            overflow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
        setSupportActionBar(toolbar)
        actionBarTitleView = toolbar.findViewById(R.id.action_bar_title)

        // If we got called from a VIEW intent, check the server in the URL that was provided
        val intent = intent
        if(intent != null && intent.action != null && intent.action == Intent.ACTION_VIEW)
        {
            // Set a flag to clear the intent stack when we exit and continue
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            setIntent(intent)

            val intentData = intent.data.toString()
            val intentURI = intentData.substring(intentData.indexOf("/") + 2)
            val server = intentURI.substringBefore("/")

            // A matching host marks this as an SSO intent. Any other host goes to the fragment's
            // mismatch handler, and the current server stays as it is.
            if(server == application.server)
            {
                application.isSsoIntent = true
            }
            else
            {
                // The server does not match the current one
                WolframCloudSSOFragment.handleServerMismatch()
            }
        }
        else
        {
            application?.isSsoIntent = false

            // Stop if the activity was brought to the front
            if((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
            {
                finish()
            }
        }

        // Display the EPC Sign In fragment or proceed to the SSO fragment
        if(fragmentManager.findFragmentById(fragmentContainerId) == null)
        {
            if(!showEpcSignInFragment())
            {
                showSsoFragment()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        menuInflater.inflate(R.menu.web_auth_menu, menu)

        /*
         * Show the action bar menu items if the user is at the home page of
         * the cloud; otherwise, don't show the menu items (ex. Server Change,
         * Sandbox).
         */
        if(actionBarTitleView.text.toString() == getString(R.string.wc_sso_title))
        {
            // Items are shown only on the home page, and only while the SSO fragment is absent, or
            // is not busy and its pageState is not 1.
            if(ssoFragment == null || (!ssoFragment!!.isBusy && ssoFragment!!.pageState != 1))
            {
                if(menu != null)
                {
                    for(i in 0 until menu.size())
                    {
                        menu.getItem(i).isVisible = true
                    }
                }

                // The item at index 1 is treated as the sandbox item, and its check mark is taken
                // from application.isOptionEnabled.
                val sandboxItem = menu?.getItem(1) ?: return super.onCreateOptionsMenu(menu!!)

                sandboxItem.isChecked = application.isOptionEnabled

                return super.onCreateOptionsMenu(menu!!)
            }
        }

        // This is reached whenever the home-page conditions fail, and it hides every item.
        if(menu != null)
        {
            for(i in 0 until menu.size())
            {
                menu.getItem(i).isVisible = false
            }
        }

        return super.onCreateOptionsMenu(menu!!)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if(item.itemId == R.id.change_server_action)
        {
            if(ssoFragment == null)
            {
                // Refills the cache by tag before the dialog opens, because the cache can be null
                // after recreation.
                ssoFragment = supportFragmentManager.findFragmentByTag(ssoFragmentTag)
                         as WolframCloudSSOFragment
            }

            val serverChangeDialogFragment = ServerChangeDialogFragment()
            serverChangeDialogFragment.show(
                supportFragmentManager,
                "CloudServerChangeDialogFragment")

            // Returning true marks the selection as handled, so super is not consulted.
            return true
        }

        // Set the sandbox flag
        if(item.itemId == R.id.sandbox_use_action)
        {
            // The flag takes the checked state after the flip below. Checkable menu items
            // are not toggled automatically, so the flip is done here.
            application.isSandboxEnabled = !item.isChecked

            // Toggle the sandbox option
            item.isChecked = !item.isChecked
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause()
    {
        super.onPause()
        // Clears the foreground flag first, then saves the server and the user fields so they can
        // be restored later. Storing a null string removes that key.
        application.isForeground = false
        val sharedPreferences = getSharedPreferences(
            PreferenceManager.getDefaultSharedPreferencesName(this),
            Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        editor.putString(getString(R.string.preference_wolfram_cloud_server), application.server)
        editor.putString(getString(R.string.preference_wolfram_cloud_user_id), application.userId)
        editor.putString(
            getString(R.string.preference_wolfram_cloud_user_name),
            application.userName)
        editor.putBoolean(getString(R.string.preference_remember_me), application.rememberMe)
        // apply() writes asynchronously, so onPause does not block on disk.
        editor.apply()
    }


    // *********************************************************************************************
    // INTERNAL
    // *********************************************************************************************

    lateinit var toolbar: Toolbar
    lateinit var actionBarTitleView: TextView
    lateinit var closeButton: ImageView

    companion object
    {
        const val NO_FLAGS = 0
    }
}
