/*
 * Shows an edit field prefilled with the application's current cloud server. Its cancel and OK
 * buttons come from the layout, not from the AlertDialog. createChangeServerDialog builds the
 * dialog first, then hands it, with this fragment and the activity, to
 * ChangeServerCancelClickListener and ChangeServerOkClickListener. The OK listener also receives
 * the edit field so it can read the typed value. ChangeServerListener declares the callback for a
 * new server string.
 */
package cloud.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

import java.util.Objects;

public class ChangeServerDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    // ===============================================================================================================
    //          INSTANCE VARIABLES
    // ===============================================================================================================

    public WolframCloudApplication app = WolframCloudApplication.instance;

    public ChangeServerDialogFragment(){}

    // ===============================================================================================================
    //          OVERRIDDEN PUBLIC METHODS
    // ===============================================================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createChangeServerDialog();
    }

    @SuppressLint("InflateParams")
    public AlertDialog createChangeServerDialog() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Throws NullPointerException at once if the fragment is not attached.
        Objects.requireNonNull(activity);
        // Null parent because the builder attaches the view; the InflateParams suppression covers
        // that.
        View view = activity.getLayoutInflater()
                .inflate(R.layout.change_cloud_server_dialogfrag, null);

        final EditText editTextView = view.findViewById(R.id.change_cloud_server_edittextview);
        Button cancelView = view.findViewById(R.id.change_cloud_server_cancel_view);
        Button okView = view.findViewById(R.id.change_cloud_server_ok_view);

        // Display the current server in a text view. It is user-editable
        editTextView.setText(app.cloudServer);

        // Move focus to the end of the text view
        editTextView.setSelection(editTextView.getText().length());

        // No buttons are set on the builder, so the dialog itself routes no button clicks to
        // onClick below.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        // Created before the two listeners so that each can be given this dialog instance.
        AlertDialog dialog = builder.create();
        cancelView.setOnClickListener(new ChangeServerCancelClickListener(this, activity, dialog));
        okView.setOnClickListener(new ChangeServerOkClickListener(this, activity, this, editTextView, dialog));
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {}

    // ===============================================================================================================
    //          INTERFACE
    // ===============================================================================================================

    public interface ChangeServerListener {
        /**
         * Not called from this class; newServer is the replacement server text.
         */
        void onServerChanged(String newServer);
    }
}
