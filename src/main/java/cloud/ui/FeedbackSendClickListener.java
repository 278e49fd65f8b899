/*
 * Sends the text typed in the host FeedbackFragment as a GET request whose query carries the
 * display name, username, message and device details. After hiding the keyboard it checks network,
 * username and text, and on failure only the error dialog appears. Otherwise it enqueues an OkHttp
 * call, stores it as the host's pendingCall and gives the responses to a FeedbackCallback on the
 * host. It then shows a FeedbackProgressDialogFragment targeted at the host.
 */
package cloud.ui;

import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class FeedbackSendClickListener implements View.OnClickListener {

    public final FeedbackFragment feedbackHost;

    public FeedbackSendClickListener(@NonNull final FeedbackFragment feedbackHost) {
        this.feedbackHost = feedbackHost;
    }

    @Override
    public final void onClick(View view) {

        AppCompatActivity activity = (AppCompatActivity) feedbackHost.getActivity();

        if(activity != null) {
            // Hidden before the checks, so the keyboard closes whether or not the send goes ahead.
            feedbackHost.app.hideKeyboard(activity, null);
        }

        // No network, no username or no text brings up the error dialog, and nothing is sent.
        if((!feedbackHost.app.isNetworkConnected()) || (feedbackHost.app.username == null) || feedbackHost.feedbackText.getText() == null) {
            if(feedbackHost.getActivity() != null) {
                WolframCloudContentActivity.showErrorDialog(feedbackHost.getActivity().getSupportFragmentManager(), true);
            }
        } else {
            try {
                // Every value is URL-encoded as UTF-8, with spaces becoming "+". The Version value
                // carries a second pair inside it: on SDK 30 it becomes %26Android+version%3D30,
                // so the & and = reach the server as data. The "" + prefix turns a null Build
                // field into the text null.
                String urlString = "https://www.feedback.example/input/sendmessage.jsp?&Name="
                        + URLEncoder.encode(WolframCloudContentActivity.accountDisplayName(feedbackHost.app.account), "UTF-8")
                        + "&Email=" + URLEncoder.encode(feedbackHost.app.username, "UTF-8") + "&Message="
                        + URLEncoder.encode(feedbackHost.feedbackText.getText().toString(), "UTF-8")
                        + "&source=cloud-android&Version=" + URLEncoder.encode("&Android version=" + android.os.Build.VERSION.SDK_INT,
                        "UTF-8") + "&Manufacturer=" + URLEncoder.encode("" + android.os.Build.MANUFACTURER, "UTF-8") + "&Model="
                        + URLEncoder.encode("" + android.os.Build.MODEL, "UTF-8")
                        + "&Device=" + URLEncoder.encode("" + android.os.Build.DEVICE, "UTF-8") + "&Product="
                        + URLEncoder.encode("" + android.os.Build.PRODUCT, "UTF-8");

                Request.Builder builder = new Request.Builder();
                builder.url(urlString);
                Request request = builder.build();

                // Each click builds a new OkHttpClient, and the call replaces any earlier one held
                // in pendingCall.
                Call call = feedbackHost.pendingCall = new OkHttpClient().newCall(request);
                FeedbackCallback feedbackTask = new FeedbackCallback(feedbackHost);
                // Send the request; the callback handles the response
                call.enqueue(feedbackTask);

                // Created after enqueueing; without an activity it is created but never shown.
                // Its target is the host, so cancelling it cancels pendingCall.
                feedbackHost.progressDialog = new FeedbackProgressDialogFragment();
                feedbackHost.progressDialog.setTargetFragment(feedbackHost, 0);
                if (feedbackHost.getActivity() != null) {
                    feedbackHost.progressDialog.show(feedbackHost.getActivity().getSupportFragmentManager(), "CloudFeedbackProgressDialogFragment");
                }

            } catch (UnsupportedEncodingException e) {
                // Only logged: nothing has been enqueued at this point, so no callback or progress
                // dialog follows.
                Log.e("Notebook App", "WolframCloudFeedbackFragment URL Exception: " + e);
            }
        }
    }
}
