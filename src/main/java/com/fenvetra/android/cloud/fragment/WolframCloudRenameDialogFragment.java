/*
 * Lets the user give a cloud file a new name, taking its current name from the action bar title of
 * the hosting WolframCloudFileWebViewActivity. onCreate restores the file and a layout flag from
 * the arguments, and onCreateDialog builds either a cancel/rename layout or a save/don't
 * save/cancel/save as unnamed layout. Both layouts pass the typed name to
 * renameCloudFileWithChecks. That method appends .nb for notebooks, drops unchanged names, and
 * hands extension changes of other files to the target fragment; otherwise renameCloudFile builds
 * a request URL and runs WolframCloudRenameTask. The host activity and the target fragment are
 * cast without checks, so they must be of those types.
 */
package com.fenvetra.android.cloud.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.asynctask.WolframCloudRenameTask;
import com.fenvetra.android.cloud.data.CloudFile;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * DialogFragment used for renaming {@code CloudFile}s.
 */
public class WolframCloudRenameDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener {

	/**
	 * Argument key under which newInstance stores the serialized CloudFile that onCreate reads
	 * back.
	 */
	private static String CLOUD_FILE = "cloud_file";

	/**
	 * Argument key for the layout flag; when the key is absent, getBoolean yields false.
	 */
	private static String IS_TWO_BUTTONS = "is_two_buttons";

	private WolframCloudApplication mWolframCloudApplication;

	/**
	 * Set from the arguments in onCreate or by setCloudFile. Because setCloudFile does not touch
	 * the arguments, a recreated fragment returns to the file from the arguments.
	 */
	private CloudFile mCloudFile;
	/**
	 * Chooses the two-button layout. It defaults to false, which gives the four-button layout, and
	 * is kept in the arguments by setIsTwoButtons.
	 */
	private boolean mIsTwoButtons;

	/**
	 * Notebook extension: it is appended to typed notebook names, shown as a fixed label beside
	 * the edit box, and compared with the old name in the extension check.
	 */
	private static String sInitFileNameNewNotebook = ".nb";

	/**
	 * Must be implemented by the target fragment, since the dialog casts getTargetFragment() to
	 * this type.
	 */
	public interface WolframCloudFileWebViewRenameDialogFragmentListener {
		/**
		 * Called instead of renaming when a non-notebook file's extension would change; it
		 * receives the full new name, both extensions and whether the activity should finish
		 * afterwards.
		 */
		void onRenameButtonChangingFileExtension(String newFileNameParam,
				String oldFileExtension, String newFileExtension,
				boolean finishAfterRename);

		void onRenameButtonFileNameAlreadyExists();

		void onRenameDialogCancel();
	}

	/**
	 * Caches the application object, which is used to hide the keyboard and to look up the unnamed
	 * string.
	 */
	public WolframCloudRenameDialogFragment() {
		super();
		mWolframCloudApplication = WolframCloudApplication
				.getWolframCloudApplication();
	}

	/**
	 * Puts the file into the arguments and makes the listener the target fragment with request
	 * code 150; a listener that is not a Fragment fails the cast. The layout flag is not set here,
	 * so setIsTwoButtons must be called afterwards if the two-button layout is wanted.
	 */
	public static WolframCloudRenameDialogFragment newInstance(
			WolframCloudFileWebViewRenameDialogFragmentListener renameDialogFragmentListener,
			CloudFile cloudFile) {
		WolframCloudRenameDialogFragment f = new WolframCloudRenameDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(CLOUD_FILE, cloudFile);
		f.setArguments(args);
		f.setTargetFragment((Fragment) renameDialogFragmentListener, 150);
		return f;
	}

	/**
	 * For example, old "data.csv" and typed "data.txt" give extensions "csv" and "txt", which
	 * differ, so the listener gets ("data.txt", "csv", "txt") and no rename runs. When a name has
	 * no dot, lastIndexOf returns -1 and the whole name is passed as its extension.
	 */
	private static void renameCloudFileWithChecks(String newFileNameParam,
			final Activity activity,
			final CloudFile cloudFile, final Fragment targetFragment,
			boolean finishAfterRename) {

		// The old name is the action bar title, so the activity must be a
		// WolframCloudFileWebViewActivity.
		String oldFileName = ((WolframCloudFileWebViewActivity) activity)
				.getTitleActionBar().toString();

		// if a new notebook or a notebook, keep the .nb extension
		if (WolframCloudContentActivity.isNotebook(cloudFile)
				|| WolframCloudContentActivity.isNewNotebook(cloudFile)) {
			// Notebook names are typed without the extension, so it is added back before the
			// comparison: "plot" becomes "plot.nb".
			newFileNameParam += sInitFileNameNewNotebook;
		}

		// An unchanged name sends no request and makes no callback.
		if (!newFileNameParam.equals(oldFileName)) {
			// test for changes in file extension of non-notebook files
			if (!(WolframCloudContentActivity.isNewNotebook(cloudFile))
					&& !(WolframCloudContentActivity.isNotebook(cloudFile))
					&& !(oldFileName.equals(sInitFileNameNewNotebook))
					// oldFileName contains an extension and newFileName
					// doesn't
					&& ((oldFileName.contains(".") && !newFileNameParam
							.contains("."))
							// oldFileName doesn't contain an extension but new
							// does
							|| (!oldFileName.contains(".") && newFileNameParam
							.contains("."))
							// both contain an extension but they differ
							|| (oldFileName.contains(".")
							&& newFileNameParam.contains(".") && !oldFileName
							.substring(oldFileName.lastIndexOf(".") + 1)
							.equals(newFileNameParam.substring(newFileNameParam
									.lastIndexOf(".") + 1))))) {
				((WolframCloudFileWebViewRenameDialogFragmentListener) targetFragment)
						.onRenameButtonChangingFileExtension(
								newFileNameParam, oldFileName.substring(oldFileName
										.lastIndexOf(".") + 1),
								newFileNameParam.substring(newFileNameParam
										.lastIndexOf(".") + 1), finishAfterRename);
			}

			else {
				// Notebooks and names with the same extension go straight to the request.
				renameCloudFile(newFileNameParam,
						activity, cloudFile, targetFragment, finishAfterRename);
			}
		}
	}

	/**
	 * Renames a {@code CloudFile}.
	 *
	 * @param newFileName       The new name to be given to the file.
	 * @param activity          The {@code Activity} where the rename operation was called from.
	 * @param cloudFile         The {@code CloudFile} object that is being renamed.
	 * @param targetFragment    Callback fragment.
	 * @param finishAfterRename If true, the activity will be finished following rename.
	 */
	public static void renameCloudFile(final String newFileName,
			final Activity activity, final CloudFile cloudFile,
			final Fragment targetFragment, boolean finishAfterRename) {

		// Taken from the action bar title, as in renameCloudFileWithChecks.
		final String oldFileName = ((WolframCloudFileWebViewActivity) activity)
				.getTitleActionBar().toString();

		final String fileUuId = cloudFile.getUuId();

		WolframCloudApplication wca = WolframCloudApplication
				.getWolframCloudApplication();

		String wolframCloudUrl = wca.getWolframCloudUrl();

		// The extension is cut at the last dot, so "report.v2.csv" gives "report.v2".
		String oldFileNameNoExtension = oldFileName;
		if (oldFileName.contains(".")) {
			oldFileNameNoExtension = oldFileName.substring(0,
					oldFileName.lastIndexOf("."));
		}

		// Files without a real name yet are renamed through their path
		if (oldFileNameNoExtension.equals("") || oldFileNameNoExtension.equals(fileUuId)) {

			try {
				// Builds files/<uuid>/path?path=user-<userId>/<name>, with both parts URL-encoded;
				// for example, "my plot" is encoded as "my+plot".
				wolframCloudUrl += "files/"
						+ fileUuId
						+ "/path"
						+ "?path=user-"
						+ URLEncoder.encode(
						wca.getUserInfo().getUserId(), "UTF-8") + "/"
						+ URLEncoder.encode(newFileName, "UTF-8");

				if (cloudFile.getExt() != null
						&& !cloudFile.getExt().equals("")) {
					wolframCloudUrl += "." + cloudFile.getExt();
				}

				// The path branch passes true to the task and the id branch passes false; apart
				// from that, only the URL differs.
				WolframCloudRenameTask wolframCloudRenameTask = new WolframCloudRenameTask(
						targetFragment, wolframCloudUrl, true, finishAfterRename, newFileName);
				wolframCloudRenameTask.execute();

			} catch (UnsupportedEncodingException e) {
				// If encoding fails, the failure is only logged: no task runs and no callback is
				// made.
				Log.e("Wolfram Cloud",
						"WolframCloudConnection Renaming Cloud File URL Encoder Exception: "
								+ e);
			}

		} else {
			try {
				// Renames by file id. The name is wrapped as {fileName:"<name>"}, quoted as a JSON
				// string, and that whole JSON text is URL-encoded into the query.
				wolframCloudUrl += "cloud-storage/json/rename/"
						+ cloudFile.getId()
						+ "?fileName="
						+ URLEncoder.encode(
						"{fileName:" + JSONObject.quote(newFileName) + "}", "UTF-8");

				WolframCloudRenameTask wolframCloudRenameTask = new WolframCloudRenameTask(
						targetFragment, wolframCloudUrl, false, finishAfterRename, newFileName);
				wolframCloudRenameTask.execute();

			} catch (UnsupportedEncodingException e) {
				Log.e("Wolfram Cloud",
						"WolframCloudConnection Renaming Cloud File URL Encoder Exception: "
								+ e);
			}
		}
	}

	/**
	 * For a name with a dot, everything from the last dot is stripped, so "plot.nb" gives "plot".
	 * A name without a dot is kept unless the file's uuid is null or the name equals the uuid or
	 * the unnamed string; in those cases the result is "" and the edit box starts empty.
	 */
	private String getFileNameWithoutExt(String titleBarFileName) {
		String fileNameNoExtension = "";

		if (titleBarFileName.contains(".")) {
			fileNameNoExtension = titleBarFileName.substring(0,
					titleBarFileName.lastIndexOf("."));
		} else if ((mCloudFile.getUuId() != null) &&
				!titleBarFileName.equals(mCloudFile.getUuId())
				&& !titleBarFileName
				.equals(mWolframCloudApplication
						.getString(R.string.unnamed))) {
			fileNameNoExtension = titleBarFileName;
		}

		return fileNameNoExtension;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must exist, so the fragment has to be created through newInstance.
		mCloudFile = (CloudFile) getArguments().getSerializable(CLOUD_FILE);
		mIsTwoButtons = getArguments().getBoolean(IS_TWO_BUTTONS);
	}

	/***
	 * Disables the {@code Button} until text is written in the {@code EditText}.
	 *
	 * @param editTextView The {@code EditText} that will control the {@code Button}
	 * @param renameButton The {@code Button} to be disabled while the text is empty.
	 */
	private void setTextWatcherTextViewButtonState(final EditText editTextView, TextView dialogFragmentTextView, final Button renameButton) {

		// On every edit the watcher enables the button only when the text is non-empty. Text made
		// only of whitespace still enables it.
		TextWatcher mTextWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				if (editTextView.getText().toString().equals("")) {
					renameButton.setEnabled(false);
				} else {
					renameButton.setEnabled(true);
				}
			}
		};

		String titleBarFileName = ((WolframCloudFileWebViewActivity) getActivity())
				.getTitleActionBar().toString();

		String editTextContent = "";

		// A new notebook still titled with the unnamed string starts with an empty box.
		if (WolframCloudContentActivity.isNewNotebook(mCloudFile) && (
				(titleBarFileName.equals(
						mWolframCloudApplication.getString(R.string.unnamed))))) {
			// Don't put 'Unnamed' in the editTextView
			editTextContent = "";

		} else if (WolframCloudContentActivity.isNotebook(mCloudFile)) {
			// strip the .nb
			editTextContent = getFileNameWithoutExt(((WolframCloudFileWebViewActivity) getActivity())
					.getTitleActionBar().toString());

		} else {
			// Other files show the full name with its extension, so an edited extension reaches
			// the extension check.
			editTextContent = titleBarFileName;
		}

		editTextView.setText(editTextContent);
		// The watcher is added after setText, so the initial text never triggers it; the explicit
		// check below covers the initial state.
		editTextView.addTextChangedListener(mTextWatcher);

		// move cursor to the end
		editTextView.setSelection(editTextView.getText().length());

		// Notebook names are entered without the .nb, which is shown separately
		if (WolframCloudContentActivity.isNotebook(mCloudFile)
				|| WolframCloudContentActivity.isNewNotebook(mCloudFile)) {
			dialogFragmentTextView.setText(sInitFileNameNewNotebook);
		}

		// Disable the rename button if the string is empty
		if (editTextView.getText().toString().equals("")) {
			// This check only ever disables the button; a non-empty starting name leaves the
			// button in its layout default.
			renameButton.setEnabled(false);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Get the layout inflater
		LayoutInflater inflater = activity.getLayoutInflater();

		if (mIsTwoButtons) {
			View view = inflater.inflate(
					R.layout.rename_item_two_buttons_dialogfrag, null);
			// The buttons are views in the layout, not AlertDialog buttons, so each click listener
			// has to dismiss the dialog itself.
			final AlertDialog twoButtonsDialog = builder.setView(view).create();

			// Cancel, rename buttons
			TextView dialogFragmentTextView = (TextView) view
					.findViewById(R.id.rename_item_two_buttons_file_extension_view);
			final EditText editTextView = (EditText) view
					.findViewById(R.id.rename_item_two_buttons_edittextview);
			Button cancelButton = (Button) view
					.findViewById(R.id.rename_item_two_buttons_cancel_view);
			final Button renameButton = (Button) view
					.findViewById(R.id.rename_item_two_buttons_rename_view);

			setTextWatcherTextViewButtonState(editTextView, dialogFragmentTextView, renameButton);

			// dismiss() does not call onCancel, so this button never notifies the listener through
			// onRenameDialogCancel.
			cancelButton.setOnClickListener(v -> {
				mWolframCloudApplication.hideSystemKeyboard(activity, v);
				twoButtonsDialog.dismiss();
			});

			renameButton.setOnClickListener(v -> {
				mWolframCloudApplication.hideSystemKeyboard(activity, v);

				// Passes false, so the activity stays open after the rename.
				renameCloudFileWithChecks(
						editTextView.getText().toString(), getActivity(),
						mCloudFile, getTargetFragment(), false);
				// The dialog closes at once; the result of the rename is handled by the task and
				// the listener.
				twoButtonsDialog.dismiss();
			});
			// A touch outside the dialog does not close it, but the back key still cancels it and
			// reaches onCancel.
			twoButtonsDialog.setCanceledOnTouchOutside(false);
			return twoButtonsDialog;
		} else {
			View view = inflater.inflate(
					R.layout.rename_item_four_buttons_dialogfrag, null);

			final AlertDialog fourButtonsDialog = builder.setView(view)
					.create();

			final EditText editTextView = (EditText) view
					.findViewById(R.id.rename_item_four_buttons_edittextview);
			TextView dialogFragmentTextView = (TextView) view
					.findViewById(R.id.rename_item_four_buttons_file_extension_view);

			Button saveButton = (Button) view
					.findViewById(R.id.rename_item_four_buttons_save_view);
			Button dontSaveButton = (Button) view
					.findViewById(R.id.rename_item_four_buttons_dont_save_view);
			Button cancelButton = (Button) view
					.findViewById(R.id.rename_item_four_buttons_cancel_view);
			Button saveAsUnnamedButton = (Button) view
					.findViewById(R.id.rename_item_four_buttons_save_as_unnamed_view);

			// In this layout the save button is the one that the empty-text check enables and
			// disables.
			setTextWatcherTextViewButtonState(editTextView, dialogFragmentTextView, saveButton);

			cancelButton.setOnClickListener(v -> {
				mWolframCloudApplication.hideSystemKeyboard(activity, v);
				fourButtonsDialog.dismiss();
			});

			saveAsUnnamedButton.setOnClickListener(v -> {
				mWolframCloudApplication.hideSystemKeyboard(activity, v);
				fourButtonsDialog.dismiss();
				// Returns result code 14 to the caller and finishes the activity without renaming
				// the file.
				activity.setResult(14);
				activity.finish();
			});

			saveButton.setOnClickListener(v -> {
				mWolframCloudApplication.hideSystemKeyboard(activity, v);

				// in case the extension was changed through this path
				renameCloudFileWithChecks(
						editTextView.getText().toString(), getActivity(),
						mCloudFile, getTargetFragment(), true);
				fourButtonsDialog.dismiss();
			});

			dontSaveButton.setOnClickListener(v -> {
				mWolframCloudApplication.hideSystemKeyboard(activity, v);
				// Don't save deletes the cloud file, with the target fragment as callback, instead
				// of renaming it.
				WolframCloudDeleteDialogFragment
						.executeWolframCloudDeleteTask(mCloudFile,
								getTargetFragment());
			});

			fourButtonsDialog.setCanceledOnTouchOutside(false);
			return fourButtonsDialog;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Runs on a back press, but not when a button calls dismiss().
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		((WolframCloudFileWebViewRenameDialogFragmentListener) getTargetFragment())
				.onRenameDialogCancel();
	}

	/**
	 * Writes the flag to both the field and the arguments so it survives recreation; the arguments
	 * must already exist, as newInstance makes them.
	 */
	public void setIsTwoButtons(boolean isTwoButtonsParam) {
		mIsTwoButtons = isTwoButtonsParam;
		getArguments().putBoolean(IS_TWO_BUTTONS, isTwoButtonsParam);
	}

	/**
	 * Changes only the field and leaves the arguments as they are.
	 */
	public void setCloudFile(CloudFile cloudFileParam) {
		mCloudFile = cloudFileParam;
	}
}
