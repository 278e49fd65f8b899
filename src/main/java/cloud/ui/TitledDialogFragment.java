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

/** This dialog displays a modal message with a title and message. */
@SuppressLint("InflateParams")
public class TitledDialogFragment extends DialogFragment implements
                DialogInterface.OnClickListener
{
    /** Title. */
    public String title;
    /** Message. */
    public String message;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the arguments are null the message keeps its previous value. The title is read
        // from requireArguments() under "title" with no such check.
        Bundle args = getArguments();
        if (args != null)
        {
            this.message = args.getString("message");
        }
        this.title = requireArguments().getString("title");
    }

    /**
     * Factory method for creating the dialog.
     *
     * @return - the dialog.
     */
    public AlertDialog createDialog()
    {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        AlertDialog dialog = null;
        // Without a host activity no dialog is built, and requireNonNull throws
        // NullPointerException.
        if (activity != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity, R.style.CustomAlertDialogStyle);
            // Set up the dialog.
            builder.setTitle(this.title);
            builder.setMessage(this.message);
            builder.setPositiveButton(R.string.dismiss, this);
            dialog = builder.create();
            // Touching outside does not close the dialog; the dismiss button or the back key must
            // be used.
            dialog.setCanceledOnTouchOutside(false);
            WolframCloudContentActivity.uppercaseDialogButtons(dialog);
        }
        return Objects.requireNonNull(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return createDialog();
    }

    /**
     * Dismiss the dialog.
     *
     * @param dialog     the dialog interface.
     * @param whichButton the button clicked.
     */
    @Override
    public void onClick(
            DialogInterface dialog,
            int whichButton)
    {
    }
}
