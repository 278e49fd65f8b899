package cloud.ui;

import android.util.Log;

import com.fenvetra.android.cloud.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FeedbackCallback implements Callback {

    public final FeedbackFragment fragment;

    public FeedbackCallback(FeedbackFragment fragment) { this.fragment = fragment; }

    /**
     * Dispatch dialog dismiss job
     *
     * @param call
     * @param e
     */
    @Override
    public void onFailure(Call call, IOException e)  {
        // The dismiss job is posted to the fragment's handler first; it also shows the
        // no-connection dialog unless the user cancelled the call.
        this.fragment.handler.post(new FeedbackFailureRunnable(this));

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
    public void onResponse(Call call, Response response) throws IOException {

        // A non-2xx reply is closed and handled as a failed reply (server-error dialog).
        if (response.isSuccessful()) {

            final String responseBody = response.body().string();

            // The body is read into a string before closing, so the posted job never touches the
            // response.
            response.body().close();

            this.fragment.handler.post(new FeedbackReplyRunnable(this, responseBody)) ;

        } else {
            response.close();
            this.fragment.handler.post(new FeedbackReplyRunnable(this, this.fragment.app.getString(R.string.error_message)));
        }

    }

}
