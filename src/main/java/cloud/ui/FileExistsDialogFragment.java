package cloud.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

import java.util.Objects;

/**
 * A dialog that is shown if a user tries to save a file with an existing file name.
 */
public class FileExistsDialogFragment extends b.o.b.l implements DialogInterface.OnClickListener {

    public FileExistsDialogFragment()
    {
        WolframCloudApplication app = WolframCloudApplication.instance;
    }


    @Override
    public Dialog d1(Bundle savedInstanceState) {
        return buildDialog();
    }


    public b.b.c.j buildDialog() {

        b.b.c.j dialog = null;

        b.b.c.m activity = (b.b.c.m)this.B();
        if (activity != null) {
            // No style is given here, unlike the archived-file dialog.
            b.b.c.j.a_2 builder = new b.b.c.j.a_2(activity);
            final String FILE_EXISTS_TITLE = this.getString(R.string.file_name_already_exists_dialog_fragment_title);
            builder.a.d = FILE_EXISTS_TITLE;
            final String FILE_EXISTS_MESSAGE = this.getString(R.string.file_name_already_exists_dialog_fragment_message);
            builder.a.f = FILE_EXISTS_MESSAGE;
            builder.d(R.string.retry, this);
            builder.c(android.R.string.cancel, this);
            dialog = builder.a();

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
               final Fragment caller = this;
               final Fragment callbackFragment = caller.X();
            // Only the positive button acts; cancel does nothing here.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Without an X() fragment, the retry is silently skipped. A non-null fragment must
                // implement RetryCallback or the cast throws.
                if (callbackFragment != null) {
                    RetryCallback callback  = ((RetryCallback)callbackFragment) ;
                    callback.onRetry();
                }

            }
        }

}
