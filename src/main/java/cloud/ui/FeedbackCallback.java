package cloud.ui;

import android.util.Log;

import g.f_2;
import g.g_2;
import g.h0;

import java.io.IOException;

public class FeedbackCallback implements g_2 {

    public final FeedbackFragment fragment;

    public FeedbackCallback(FeedbackFragment fragment) { this.fragment = fragment; }

    /**
     * Dispatch dialog dismiss job
     *
     * @param call
     * @param e
     */
    @Override
    public void f(f_2 call, IOException e)  {
        // The dismiss job is posted to the fragment's handler first, so the dialog closes even
        // though the failure is only logged.
        this.fragment.handler.post(new FeedbackDismissRunnable(this));

        Log.e("Acme Notebook", "WolframCloudConnection Sending Feedback Exception: " + e);

    }


    /**
     * Dispatch success alert job
     *
     * @param call
     * @param response
     * @throws IOException
     */
    @Override
    public void d(f_2 call, h0 response) throws IOException {

        // When y() is false, no job is posted.
        if (response.y()) {

            final String responseBody = response.i.B();

            // The body is read into a string before closing, so the posted job never touches the
            // response.
            response.i.close();

            this.fragment.handler.post(new FeedbackSendRunnable(this, responseBody)) ;

        }

    }

}
