package cloud.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

import java.util.Objects;

/** This dialog displays a modal message with a title and message. */
@SuppressLint("InflateParams")
public class TitledDialogFragment extends b.o.b.l implements
                DialogInterface.OnClickListener
{
    /** Title. */
    public String title;
    /** Message. */
    public String message;

    @Override
    public void i0(Bundle savedInstanceState)
    {
        super.i0(savedInstanceState);
        // When this.i is null the message keeps its previous value. The title is read from O0()
        // under "title" with no such check.
        Bundle args = this.i;
        if (args != null)
        {
            this.message = args.getString("message");
        }
        this.title = O0().getString("title");
    }

    /**
     * Factory method for creating the dialog.
     *
     * @return - the dialog.
     */
    public b.b.c.j createDialog()
    {
        b.b.c.m mt = (b.b.c.m) B();
        b.b.c.j dialog = null;
        // Without a host activity no dialog is built, and requireNonNull throws
        // NullPointerException.
        if (mt != null)
        {
            b.b.c.j.a_2 builder = new b.b.c.j.a_2(
                    mt, R.style.CustomAlertDialogStyle);
            // Set up the dialog.
            AlertController.b_2 ab = builder.a;
            ab.d = this.title;
            ab.f = this.message;
            builder.d(R.string.dismiss, this);
            dialog = builder.a();
            // Touching outside does not close the dialog; the dismiss button or the back key must
            // be used.
            dialog.setCanceledOnTouchOutside(false);
            WolframCloudContentActivity.styleDialog(dialog);
        }
        return Objects.requireNonNull(dialog);
    }

    @Override
    public Dialog d1(Bundle savedInstanceState)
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
