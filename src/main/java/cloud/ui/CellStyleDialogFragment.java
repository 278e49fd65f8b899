/*
 * onCreateDialog delegates to createCellStyleDialog, which needs the fragment to be attached. It
 * inflates a titled list layout and fills the list with one row per array string. Only then does
 * it create the AlertDialog, so that the item listener can be given both this fragment and that
 * dialog.
 */
package cloud.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;

import java.util.Objects;

/**
 * Lists the styled_text_dialog_choices entries; item clicks go to CellStyleItemClickListener and
 * cancelling reaches the fragment returned by getTargetFragment().
 */
public class CellStyleDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    // ===============================================================================================================
    //          CONSTRUCTOR
    // ===============================================================================================================

    public CellStyleDialogFragment() {
    }

    // ===============================================================================================================
    //          PUBLIC METHODS
    // ===============================================================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createCellStyleDialog();
    }

    @SuppressLint("InflateParams")
    public AlertDialog createCellStyleDialog() {
        // getActivity() is null when the fragment is not attached; requireNonNull turns that into
        // an immediate NullPointerException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Objects.requireNonNull(activity);
        // Inflated with a null parent because the builder attaches the view itself, which is what
        // the InflateParams suppression covers.
        View view = activity.getLayoutInflater().inflate(R.layout.list_view_dialog_frag, null);
        ListView listView = view.findViewById(R.id.list_dialog_frag);

        TextView titleView = view.findViewById(R.id.title_view_list_dialog_frag);
        titleView.setText(R.string.cell_style);

        // Row positions match array indices: the first string is position 0, the second 1, and so
        // on.
        listView.setAdapter(new ArrayAdapter<>(activity,
                R.layout.item_list_view_dialog_frag,
                activity.getResources().getStringArray(R.array.styled_text_dialog_choices)));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        // Built before the item listener is set because that listener is constructed with this
        // dialog instance.
        AlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new CellStyleItemClickListener(this, dialog));
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The fragment from getTargetFragment() must be non-null and implement CellStyleListener, or this throws
        // NullPointerException or ClassCastException.
        Fragment fragment = getTargetFragment();
        Objects.requireNonNull(fragment);
        ((CellStyleListener) fragment).onDialogCancelled();
    }

    /**
     * No buttons are added to the builder, so this dialog routes no button clicks here.
     */
    public void onClick(DialogInterface dialog, int which) {}

    // ===============================================================================================================
    //          INTERFACE
    // ===============================================================================================================

    public interface CellStyleListener {
        /**
         * Implemented by the target fragment; onCancel calls it when the dialog is cancelled.
         */
        void onDialogCancelled();
        /**
         * Not called from this class; item clicks go to CellStyleItemClickListener.
         */
        void onStyleChosen(int styleIndex);
    }
}
