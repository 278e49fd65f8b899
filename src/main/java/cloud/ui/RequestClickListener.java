package cloud.ui;

import android.view.View;

public final class RequestClickListener  implements View.OnClickListener {

     public final b.b.c.m activity;

     public RequestClickListener(b.b.c.m activity) {
         this.activity = activity;
     }

    @Override
    public final void onClick(View view)  {

        int sync = 10;

        b.b.c.m activity = this.activity;
        // With no activity nothing happens; otherwise null and the value 10 are passed on.
        if (activity != null) {
            AccountFragment.finishAndReturnToLogin(null, activity, sync);
        }
    }
}
