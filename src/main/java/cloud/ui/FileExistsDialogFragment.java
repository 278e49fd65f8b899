package cloud.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

import java.util.Objects;

/**
 * A dialog that is shown if a user tries to save a file with an existing file name.
 */
public class FileExistsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public FileExistsDialogFragment()
    {
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog();
    }


    public AlertDialog buildDialog() {

        AlertDialog dialog = null;

        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        if (activity != null) {
            // No style is given here, unlike the archived-file dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final String FILE_EXISTS_TITLE = this.getString(R.string.file_name_already_exists_dialog_fragment_title);
            builder.setTitle(FILE_EXISTS_TITLE);
            final String FILE_EXISTS_MESSAGE = this.getString(R.string.file_name_already_exists_dialog_fragment_message);
            builder.setMessage(FILE_EXISTS_MESSAGE);
            builder.setPositiveButton(R.string.retry, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            dialog = builder.create();

              // Touching outside does not close the dialog; a button must be pressed.
              dialog.setCanceledOnTouchOutside(false);
            WolframCloudContentActivity.uppercaseDialogButtons (dialog);
        }

        Objects.requireNonNull(dialog);
        return dialog;
    }


        /**
         * Implemented by the fragment that retries when the positive button is pressed.
         */
        public interface RetryCallback {
            /**
             * Called only when Retry, the positive button, is pressed.
             */
            void onRetry();
        }

        /**
         * Cancelling triggers no retry and no other work.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {
               final Fragment callbackFragment = getTargetFragment();
            // Only the positive button acts; cancel does nothing here.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Without a target fragment, the retry is silently skipped. A non-null fragment must
                // implement RetryCallback or the cast throws.
                if (callbackFragment != null) {
                    RetryCallback callback  = ((RetryCallback)callbackFragment) ;
                    callback.onRetry();
                }

            }
        }

}
