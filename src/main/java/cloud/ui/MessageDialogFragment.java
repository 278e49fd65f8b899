package cloud.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

import java.util.Objects;

/**
 * This dialog displays the scheduled tasks message.
 */
@SuppressLint("InflateParams")
public class MessageDialogFragment extends b.o.b.l
        implements DialogInterface.OnClickListener {
    /**
     * Factory method for creating the dialog.
     * @return - the dialog.
     */
    public b.b.c.j createDialog() {
        b.b.c.m mt = (b.b.c.m) B();
        b.b.c.j dialog = null;
        // Without a host activity the dialog stays null, and the requireNonNull below throws
        // instead of returning null.
        if (mt != null) {
            b.b.c.j.a_2 builder = new b.b.c.j.a_2(mt,
                    R.style.CustomAlertDialogStyle);
            // Set up the dialog.
            builder.b(R.string.scheduled_tasks_dialog_fragment_message);
            builder.d(R.string.dismiss, this);
            dialog = builder.a();
            // Only the button or the back key closes the dialog; touching outside does nothing.
            dialog.setCanceledOnTouchOutside(false);
            WolframCloudContentActivity.styleDialog(dialog);
        }
        return Objects.requireNonNull(dialog);
    }

    @Override
    public Dialog d1(Bundle savedInstanceState) {
        return createDialog();
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
