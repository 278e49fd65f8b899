/*
 * On click, calls AccountFragment.finishAndReturnToLogin with a null first argument, the stored
 * activity and 10; with a null activity the click does nothing.
 */
package cloud.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class SignOutClickListener  implements View.OnClickListener {

     public final AppCompatActivity activity;

     public SignOutClickListener(AppCompatActivity activity) {
         this.activity = activity;
     }

    @Override
    public final void onClick(View view)  {

        AppCompatActivity activity = this.activity;
        if (activity != null) {
            AccountFragment.finishAndReturnToLogin(null, activity, 10);
        }
    }
}
