/*
 * Holds the upper and lower keyboard views and a strip of autocompletions with two buttons, and
 * routes input focus to them. After inflation, bindViews must run before the listeners or
 * setTargetView are used: it finds the keyboards, hides the strip and attaches the two click
 * listeners. Both listeners read functionName and dereference fileFragment, so both fields must be
 * set before a button is clicked. The templates listener opens a function templates screen in the
 * host activity. The documentation listener asks fileFragment to search for the function.
 */
package com.fenvetra.android.cloud.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import cloud.ui.FileBrowserFragment;
import cloud.ui.FunctionTemplatesFragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.view.CustomHorizontalScrollView;

/**
 * @class WolframCloudKeyboardPairView
 *
 * Houses the WolframCloudUpperKeyboardView and WolframCloudLowerKeyboardView.
 */
public class WolframCloudKeyboardPairView extends LinearLayout
{
	public static boolean isSelectedCellEvaluatable;

	public WolframCloudLowerKeyboardView lowerKeyboard;
	public WolframCloudUpperKeyboardView upperKeyboard;
	public boolean keyboardVisible;

	public LinearLayout keysContainer;
	public CustomHorizontalScrollView scrollView;

	public FileBrowserFragment fileFragment;
	public boolean autoShow;
	public String functionName;
	public String pendingText;
	public View autocompletionsView;

	public WolframCloudKeyboardPairView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setTag("keyboard");
	}

	/**
	 * The layout must contain all five ids. A missing autocompletions view makes setVisibility
	 * throw. The strip's templates and documentation buttons get the two listeners below.
	 */
	public void bindViews() {
		autocompletionsView = findViewById(R.id.autocompletions_view_id);
		autocompletionsView.setVisibility(GONE);
		findViewById(R.id.function_templates_button).setOnClickListener(showTemplatesListener);
		findViewById(R.id.function_documentation_button).setOnClickListener(showDocumentationListener);
		upperKeyboard = findViewById(R.id.upper_keyboard);
		lowerKeyboard = findViewById(R.id.lower_keyboard);
	}

	/**
	 * The activity is taken from fileFragment and cast to WolframCloudFileWebViewActivity, so any
	 * other host activity throws ClassCastException.
	 */
	public View.OnClickListener showTemplatesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			autocompletionsView.setVisibility(GONE);
			WolframCloudFileWebViewActivity.tryCloseFragment(fileFragment, false);
			WolframCloudFileWebViewActivity activity = (WolframCloudFileWebViewActivity) fileFragment.requireActivity();
			// One fragment instance is kept on the activity and reused across clicks, with its
			// autocompletion refreshed from functionName each time.
			if (activity.functionTemplatesFragment == null) {
				activity.functionTemplatesFragment = new FunctionTemplatesFragment();
			}
			activity.functionTemplatesFragment.autocompletion = functionName;
			// A commit after the state is saved would throw IllegalStateException, so in that case
			// the click only hides the strip and closes the file fragment.
			if (!activity.fragmentManager.isStateSaved()) {
				FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
				transaction.add(R.id.cloud_web_view_activity_content, activity.functionTemplatesFragment,
						"CloudFunctionTemplatesFragment");
				transaction.addToBackStack("CloudFunctionTemplatesFragment");
				transaction.commit();
			}
		}
	};

	public View.OnClickListener showDocumentationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Searches for whatever functionName holds when the button is clicked.
			fileFragment.searchDocumentation(functionName, true);
		}
	};

	public void setTargetView(View v)
	{
		// Focus is requested only when the view lacks it.
		if (!v.isFocused()) {
			v.requestFocus();
		}
		// The null checks let this run before bindViews has found the keyboards.
		if (upperKeyboard != null) {
			upperKeyboard.setTargetView(v);
		}
		if (lowerKeyboard != null) {
			lowerKeyboard.setTargetView(v);
		}
	}
}
