/*
 * Shows a one-button information dialog in the custom alert style, with the
 * create_new_notebook_mathematica_online_viewer_account message. The dismiss button closes it and
 * onClick adds nothing. Touching outside does not close it.
 */
package cloud.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

import java.util.Objects;

@SuppressLint("InflateParams")
public class CreateNotebookInfoDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createNotebookInfoDialog();
    }

    public AlertDialog createNotebookInfoDialog() {
        // Null when the fragment is not attached, so the final requireNonNull throws
        // NullPointerException in that case.
        AlertDialog notebookInfo = null;
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null) {
            // Create the builder with custom style too
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAlertDialogStyle);
            builder.setMessage(R.string.create_new_notebook_mathematica_online_viewer_account);
            // AlertDialog closes itself after a button click, so the empty onClick is enough for
            // dismissal.
            builder.setPositiveButton(R.string.dismiss, this);
            notebookInfo = builder.create();
            notebookInfo.setCanceledOnTouchOutside(false);
            WolframCloudContentActivity.uppercaseDialogButtons(notebookInfo);
        }
        return Objects.requireNonNull(notebookInfo);
    }

    public void onClick(DialogInterface dialog, int which) {}
}
