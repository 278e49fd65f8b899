/*
 * Shows a dialog that lists the choices of a string array resource under a cell-type title, built
 * from a layout holding a title and a list view. Row clicks go to a CellTypeItemClickListener,
 * which is given this fragment and the dialog. Cancelling the dialog is reported to the target
 * fragment through the DialogCallback interface.
 */
package cloud.ui;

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

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class InsertCellDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final int DEFAULT_CHOICE;
    /**
     * Shared application instance, read once when the fragment is constructed.
     */
    public WolframCloudApplication app = WolframCloudApplication.instance;

    static {
        DEFAULT_CHOICE = 0;
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        // The target fragment must implement DialogCallback: a target of another type makes the
        // cast throw, and no target makes requireNonNull throw.
        DialogCallback dialogCallback = (DialogCallback) this.getTargetFragment();
        Objects.requireNonNull(dialogCallback);
        dialogCallback.onDialogCancelled();
    }

    /**
     * Contract for the target fragment: it is told of a selected choice as an int index, or of
     * cancellation.
     */
    public interface DialogCallback {
        void onChoiceSelected(int choice);

        void onDialogCancelled();
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        this.transformText(this.app.consumerKey);
    }

    // Decodes the value with a key derived from a bundled drawable.
    public final String transformText(String str) {
        byte[] bytes = this.app.md5Hex(this.app.loadPngResource(R.drawable.cdf_icon_list)).getBytes();
        WolframCloudApplication wolframCloudApplication = this.app;
        return new String(wolframCloudApplication.xorBytes(wolframCloudApplication.parseBytes(str), bytes), StandardCharsets.UTF_8);
    }

    @Override // androidx.fragment.app.DialogFragment
    public Dialog onCreateDialog(Bundle bundle) {
        return this.buildDialog();
    }

    public AlertDialog buildDialog() {
        // The dialog must be built while attached to an AppCompatActivity host.
        AppCompatActivity host = (AppCompatActivity) this.getActivity();
        Objects.requireNonNull(host);
        // Inflated with no parent view, since the builder's setView later places it inside the
        // dialog.
        View view = host.getLayoutInflater().inflate(R.layout.list_view_dialog_frag, null);
        ListView listView = view.findViewById(R.id.list_dialog_frag);
        this.transformText(this.app.consumerSecret);
        ((TextView) view.findViewById(R.id.title_view_list_dialog_frag)).setText(R.string.cell_type);
        listView.setAdapter(new ArrayAdapter(host, R.layout.item_list_view_dialog_frag, host.getResources().getStringArray(R.array.insert_cell_dialog_choices)));
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // The item listener is attached after create so it can be handed the finished dialog.
        listView.setOnItemClickListener(new CellTypeItemClickListener(this, dialog));
        return dialog;
    }
}
