package cloud.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.cloud.task.FileRenameTask;

import app.util.AppUtils;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.data.CloudFile;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * This class represents a dialog that lets the user enter a new name
 * for a CloudFile.
 */
public class RenameDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {
    /**
     * Indicates which type of dialog to create - with two buttons or
     * four buttons.
     */
    public boolean twoButtons;
    /**
     * The file to be renamed.
     */
    public CloudFile file;
    /**
     * The application.
     */
    public WolframCloudApplication app = WolframCloudApplication.instance;

    /**
     * The file comes from the Bundle returned by requireArguments() under "cloud_file". It has to be set here,
     * before the dialog is built, because setupNameField reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        file = (CloudFile) requireArguments().getSerializable("cloud_file");
        twoButtons = requireArguments().getBoolean("two_buttons");
    }

    /**
     * Create the dialog.
     *
     * @return the dialog.
     */
    public AlertDialog createDialog() {
        AlertDialog dialog;
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Throws NullPointerException at once when there is no host activity, instead of building
        // a dialog without a context.
        Objects.requireNonNull(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // twoButtons picks the layout: cancel and rename, or save, don't save, cancel and save as
        // unnamed. It must be set before the dialog is created.
        if (twoButtons) {
            // Inflate the dialog layout.
            View view = activity.getLayoutInflater().inflate(
                    R.layout.rename_item_two_buttons_dialogfrag, null);
            builder.setView(view);
            // The dialog is built before the listeners because every listener here except
            // DontSaveClickListener receives this dialog instance.
            dialog = builder.create();

            EditText name = view.findViewById(
                    R.id.rename_item_two_buttons_edittextview);
            TextView fileExtension = view.findViewById(
                    R.id.rename_item_two_buttons_file_extension_view);
            Button cancelButton
                    = view.findViewById(R.id
                    .rename_item_two_buttons_cancel_view);
            Button renameButton = view.findViewById(
                    R.id.rename_item_two_buttons_rename_view);
            // Called before the listeners are attached, so the rename button starts disabled when
            // the prefilled name is empty.
            setupNameField(name, fileExtension, renameButton);

            cancelButton.setOnClickListener(new RenameCancelClickListener(
                    this, activity, dialog));
            renameButton.setOnClickListener(new RenameClickListener(
                    this, activity, name, dialog));
        } else {
            // Inflate the dialog layout.
            View view = activity.getLayoutInflater().inflate(
                    R.layout.rename_item_four_buttons_dialogfrag, null);
            builder.setView(view);
            dialog = builder.create();

            EditText name = view.findViewById(
                    R.id.rename_item_four_buttons_edittextview);
            TextView fileExtension = view.findViewById(
                    R.id.rename_item_four_buttons_file_extension_view);
            Button saveButton = view.findViewById(
                    R.id.rename_item_four_buttons_save_view);
            Button dontSaveButton = view.findViewById(
                    R.id.rename_item_four_buttons_dont_save_view);
            Button cancelButton = view.findViewById(
                    R.id.rename_item_four_buttons_cancel_view);
            Button saveAsUnnamedButton = view.findViewById(
                    R.id.rename_item_four_buttons_save_as_unnamed_view);
            setupNameField(name, fileExtension, saveButton);

            cancelButton.setOnClickListener(new SaveCancelClickListener(
                    this, activity, dialog));
            saveAsUnnamedButton.setOnClickListener(new
                    SaveAndFinishClickListener(this, activity, dialog));
            saveButton.setOnClickListener(new
                    SaveClickListener(
                    this, activity, name, dialog));
            dontSaveButton.setOnClickListener(new DontSaveClickListener(
                    this, activity));
        }
        // Touching outside does not dismiss the dialog, so the user has to pick a button. The back
        // key can still cancel it, which reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Set up the dialog's name field.
     *
     * @param name           - the EditText which contains the file's
     *                       name.
     * @param fileExtension  - the TextView for the file's extension,
     *                       if applicable.
     * @param positiveButton - the button that is enabled only while the
     *                       EditText is not empty.
     */
    public final void setupNameField(
            final EditText name,
            TextView fileExtension,
            final Button positiveButton) {
        // Keeps the positive button enabled only while the field is non-empty. A name of only
        // spaces still counts as non-empty.
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
            }

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
                String currentName = name.getText().toString();
                if (currentName.equals("")) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable toSave) {
            }
        };

        // The host returned by requireActivity() must be a WolframCloudFileWebViewActivity, or this cast throws
        // ClassCastException.
        WolframCloudFileWebViewActivity activity
                = (WolframCloudFileWebViewActivity) requireActivity();
        /* Populate the dialog with its current title. */
        String currentName = activity.getTitleText().toString();
        // An unnamed cloud notebook shows an empty field instead of the placeholder title, so the
        // positive button starts disabled.
        if (WolframCloudContentActivity.isNewNotebook(file)
                && currentName.equals(
                app.getString(R.string.unnamed))) {
            currentName = "";
        } else if (WolframCloudContentActivity.isWolframNotebook(file)) {
            currentName = activity.getTitleText().toString();
            // Only the text after the last dot is dropped. For example, "report.v2.nb" becomes
            // "report.v2".
            if (currentName.contains(".")) {
                currentName = currentName.substring(
                        0,
                        currentName.lastIndexOf("."));
            } else if (file.getName() == null
                    || currentName.equals(file.getName())
                    || currentName.equals(
                    app
                            .getString(R.string.unnamed))) {
                /* The file has not been named, so don't display an
                invalid default name. */
                currentName = "";
            }
            decryptValue(app.consumerSecret);
        }
        decryptValue(app.consumerKey);

        // The text is set before the watcher is added, so this initial fill does not go through
        // onTextChanged.
        name.setText(currentName);
        name.addTextChangedListener(watcher);
        // Puts the cursor after the prefilled name.
        name.setSelection(name.getText().length());
        // Notebooks always show ".nb" as a fixed suffix that is not part of the edited text. Other
        // files keep the extension view as the layout defines it.
        if (WolframCloudContentActivity.isWolframNotebook(file)
                || WolframCloudContentActivity.isNewNotebook(file)) {
            fileExtension.setText(".nb");
        }
        // Needed because the watcher was not attached when the name was filled in, so it never saw
        // an initial empty text.
        if (name.getText()
                .toString()
                .equals("")) {
            positiveButton.setEnabled(false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog();
    }

    /**
     * The fragment returned by getTargetFragment() must implement RenameListener. A null result throws
     * NullPointerException, and any other type throws ClassCastException.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ((RenameListener) Objects.requireNonNull(
                getTargetFragment()))
                .onRenameCancelled();
    }

    /**
     * Does nothing; each button has its own click listener set in createDialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }

    /**
     * Delay removing the dialogue.
     *
     * @param dialog - the dialog to remove.
     */
    public final void dismissDelayed(final AlertDialog dialog) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, normally the main thread.
        Handler mHandler = new Handler();
        // The dialog closes 250 ms after this call, not at once.
        mHandler.postDelayed(dialog::dismiss, 250);
    }

    /**
     * Decode a stored value with a key derived from an icon resource.
     *
     * @param value - the stored value.
     * @return the decoded text.
     */
    public final String decryptValue(String value) {
        byte[] resourceBytes = this.app.loadPngResource(R.drawable.account_page_icon);
        byte[] key = this.app.md5Hex(resourceBytes).getBytes();
        byte[] decrypted = this.app.xorBytes(this.app.parseBytes(value), key);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * This interface handles what a fragment should do when a rename
     * is requested.
     */
    public interface RenameListener {
        /**
         * This method confirms a rename.
         *
         * @param newName          - the new name for the cloud object.
         * @param oldType          - the extension of the current name.
         * @param newType          - the extension of the new name.
         * @param saveBeforeRename - the flag given with the rename
         *                         request.
         */
        void onRenameRequested(
                String newName,
                String oldType,
                String newType,
                boolean saveBeforeRename);

        /**
         * This method cancels a rename.
         */
        void onRenameCancelled();
    }

    /**
     * Renames the file.
     *
     * @param name             - the new name for the file.
     * @param activity         - the activity.
     * @param file             - the file.
     * @param fragment         - the fragment.
     * @param saveBeforeRename - the flag given with the rename request.
     */
    public static void executeRename(
            final String name,
            final AppCompatActivity activity,
            final CloudFile file,
            final Fragment fragment,
            final boolean saveBeforeRename) {

        // The current title loses the text after its last dot before it is compared with the
        // stored name. For example, "draft.nb" becomes "draft".
        String oldName = ((WolframCloudFileWebViewActivity) activity).getTitleText().toString();
        String existingName = file.getName();
        WolframCloudApplication app = WolframCloudApplication.instance;
        if (oldName.contains(".")) {
            oldName = oldName.substring(
                    0,
                    oldName.lastIndexOf("."));
        }
        // Without a cloud connection the rename is dropped silently and no task starts.
        if (app.getCloudService() != null) {
            // The folder part of the file's path, if any.
            String accountDir = "";
            // All folders below the leading segment are kept (up to the last "/"). Example: path
            // "user/docs/notes.nb" becomes "docs/notes.n", because the first segment and the last
            // character are dropped, which gives accountDir "docs/". A single-segment path leaves
            // accountDir empty.
            String resourceUrlName = file.getPath();
            if (null != resourceUrlName
                    && resourceUrlName.contains("/")) {
                resourceUrlName = resourceUrlName.substring(
                        resourceUrlName.indexOf("/") + 1,
                        file.getPath().length() - 1);
            }
            if (null != resourceUrlName
                    && resourceUrlName.contains("/")) {
                String pathName = resourceUrlName.substring(
                        0,
                        resourceUrlName.lastIndexOf("/") + 1);
                accountDir = pathName;
            }

            final String resourceUrl = app.getCloudService().encodeUserPath(accountDir, name);

            // deleteOld is true only when the stripped title is empty or equals the stored file
            // name.
            boolean deleteOld = oldName.equals("")
                    || oldName.equals(existingName);
            final FileRenameTask renameTask
                    = new FileRenameTask(fragment, resourceUrl, deleteOld,
                    saveBeforeRename, file, name);
            renameTask.execute();
        }
    }

    /**
     * This method handles the rename process for a cloud file. If the
     * extension changes, the fragment is asked to confirm the rename.
     *
     * @param newTitle         the new title.
     * @param activity         the activity.
     * @param file             the file.
     * @param fragment         a fragment.
     * @param saveBeforeRename the flag given with the rename request.
     */
    public static void handleRename(
            String newTitle,
            AppCompatActivity activity,
            CloudFile file,
            Fragment fragment,
            boolean saveBeforeRename) {
        // Notebook titles get ".nb" appended so the comparisons below use the full name. For
        // example, "draft" becomes "draft.nb".
        String oldName = ((WolframCloudFileWebViewActivity) activity).getTitleText().toString();
        /* This is a notebook, so add the .nb extension. */
        if (WolframCloudContentActivity.isWolframNotebook(file)
                || WolframCloudContentActivity.isNewNotebook(file)) {
            newTitle = AppUtils.concat(newTitle, ".nb");
        }

        // An unchanged title does nothing: no task starts and the listener is not called.
        if (!newTitle.equals(oldName)) {
            // For files that are not notebooks and whose title is not ".nb", any change of
            // extension goes to the fragment, which must implement RenameListener, for
            // confirmation. This includes adding or removing an extension. Without a dot,
            // lastIndexOf gives -1 and the whole name is passed as its type. For example, "notes"
            // to "notes.txt" gives oldType "notes" and newType "txt".
            if (!WolframCloudContentActivity.isNewNotebook(file)
                    && !WolframCloudContentActivity.isWolframNotebook(file)
                    && !oldName.equals(".nb")
                    && ((oldName.contains(".")
                    && !newTitle.contains("."))
                    || (!oldName.contains(".")
                    && newTitle.contains("."))
                    || (oldName.contains(".") && newTitle.contains(".")
                    && !oldName.substring(oldName.lastIndexOf(".") + 1)
                    .equals(newTitle.substring(newTitle.lastIndexOf(".") + 1))))) {
                ((RenameListener) fragment)
                        .onRenameRequested(
                                newTitle,
                                oldName.substring(
                                        oldName
                                                .lastIndexOf(".")
                                                + 1),
                                newTitle.substring(
                                        newTitle
                                                .lastIndexOf(".")
                                                + 1),
                                saveBeforeRename);
            } else {
                // Notebooks and renames that keep the extension skip confirmation. For example,
                // "a.txt" to "b.txt" renames at once.
                executeRename(
                        newTitle,
                        activity,
                        file,
                        fragment,
                        saveBeforeRename);
            }

        }

    }
}
