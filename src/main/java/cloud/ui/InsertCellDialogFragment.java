package cloud.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Dialog that lists cell types. The target fragment must implement DialogCallback.
 */
public class InsertCellDialogFragment extends b.o.b.l implements DialogInterface.OnClickListener {
    public static final int DEFAULT_CHOICE;
    public WolframCloudApplication app = WolframCloudApplication.instance;

    static {
        DEFAULT_CHOICE = 0;
    }

    @Override // b.o.b.l
    public void onCancel(DialogInterface dialogInterface) {
        // A null target passes the cast but fails the null check, so cancelling then throws.
        DialogCallback dialogCallback = (DialogCallback) this.X();
        Objects.requireNonNull(dialogCallback);
        dialogCallback.onDialogCancelled();
    }

    public interface DialogCallback {
        void onChoiceSelected(int i);

        void onDialogCancelled();
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.transformText(this.app.consumerKey);
    }

    // Decodes the value with a key derived from a bundled drawable.
    public final String transformText(String str) {
        byte[] bytes = this.app.md5Hex(this.app.loadPngResource(R.drawable.cdf_icon_list)).getBytes();
        WolframCloudApplication wolframCloudApplication = this.app;
        // The bytes are read as UTF-8, so sequences that aren't valid UTF-8 become replacement
        // characters.
        return new String(wolframCloudApplication.xorBytes(wolframCloudApplication.parseBytes(str), bytes), StandardCharsets.UTF_8);
    }

    @Override // b.o.b.l
    public Dialog d1(Bundle bundle) {
        return this.buildDialog();
    }

    public b.b.c.j buildDialog() {
        // The dialog must be built while attached to a host of type b.b.c.m.
        b.b.c.m host = (b.b.c.m) this.B();
        Objects.requireNonNull(host);
        // No parent is given because the view is handed to the builder rather than attached.
        View inflate = host.getLayoutInflater().inflate(R.layout.list_view_dialog_frag, null);
        ListView listView = (ListView) inflate.findViewById(R.id.list_dialog_frag);
        this.transformText(this.app.consumerSecret);
        ((TextView) inflate.findViewById(R.id.title_view_list_dialog_frag)).setText(R.string.cell_type);
        listView.setAdapter(new ArrayAdapter(host, R.layout.item_list_view_dialog_frag, host.getResources().getStringArray(R.array.insert_cell_dialog_choices)));
        b.b.c.j.a_2 builder = new b.b.c.j.a_2(host);
        builder.a.o = inflate;
        b.b.c.j dialog = builder.a();
        // The listener is set after building so it can be given the dialog instance.
        listView.setOnItemClickListener(new ItemSelectionListener(this, dialog));
        return dialog;
    }
}
