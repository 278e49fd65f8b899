package com.fenvetra.android.cloud.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.asynctask.WolframCloudFeedbackTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

//---------------------------------------------------------------------
//This class is for sending feedback to the server.
//---------------------------------------------------------------------

public class WolframCloudFeedbackFragment extends Fragment implements WolframCloudFeedbackTask.WolframCloudFeedbackInterface {
    /**
     * Fragment manager tag under which the progress dialog is shown.
     */
    private static final String CLOUD_FEEDBACK_PROGRESS_FRAGMENT_ID = "CloudFeedbackProgressDialogFragment";
    /**
     * Bundle key that keeps the typed feedback across fragment recreation.
     */
    private final static String STATE_FEEDBACK_TEXT = "FEEDBACK_TEXT";

    //Variables.
    private Handler mHandler = new Handler();
    private WolframCloudApplication mWolframCloudApplication;
    private WolframCloudFeedbackProgressDialogFragment mWolframCloudFeedbackProgressDialogFragment;

    //---------------------------------------------------------------------
    //The view of this fragment.
    //---------------------------------------------------------------------
    private View mCloudFeedbackFragmentView;

    //---------------------------------------------------------------------
    //Views for the cloud feedback fragment.
    //---------------------------------------------------------------------
    private TextView mUserFeedbackTextView;
    private Button mFeedbackClearView;
    private Button mFeedbackSubmitView;

    //---------------------------------------------------------------------
    //Variables sending feedback.
    //---------------------------------------------------------------------
    private Call mFeedbackRequest;

    /**
     * Public no arg constructor.
     */
    public WolframCloudFeedbackFragment() {
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    }

    //---------------------------------------------------------------------
    //Override methods for the cloud feedback fragment.
    //---------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate layout for this fragment.
        mCloudFeedbackFragmentView = inflater.inflate(R.layout.cloud_feedback_frag, container, false);
        // Consumes every touch on the root view so touches do not fall through to views underneath
        // this fragment.
        mCloudFeedbackFragmentView.setOnTouchListener((v, event) -> true);
        return mCloudFeedbackFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view,@Nullable Bundle savedInstanceState){
        //This text view contains the text entered in by the user.
        mUserFeedbackTextView = mCloudFeedbackFragmentView.findViewById(R.id.user_feedback_text);
        //Clear button for this cloud feedback fragment.
        mFeedbackClearView = mCloudFeedbackFragmentView.findViewById(R.id.feedback_clear);
        //Submit button to submit feedback.
        mFeedbackSubmitView = mCloudFeedbackFragmentView.findViewById(R.id.feedback_submit);

        // Add the text change listener to the feedback view.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, including the setText calls from clear and restore,
                // so the buttons always match the text.
                setClearSubmitButtonStates();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        mUserFeedbackTextView.addTextChangedListener(textWatcher);

        // Wolfram Cloud Feedback View Listeners.
        //Add Clear button onclick listener.
        mFeedbackClearView.setOnClickListener(v -> clearButtonClickHandler());
        //Add Submit button onclick listener.
        mFeedbackSubmitView.setOnClickListener(v -> submitButtonClickHandler());

        //initializes empty feedback text.
        if (savedInstanceState == null) {
            //Clear the feedback text.
            clearButtonClickHandler();
        } else {
            //Retrieve the feedback text.
            mUserFeedbackTextView.setText(savedInstanceState.getString(STATE_FEEDBACK_TEXT));
        }

        //Set the clear and submit button states.
        setClearSubmitButtonStates();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    // This method stores the feedback text in the saved instance state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onSaveInstanceState can run when no view exists, in which case there is no text to save.
        if (mUserFeedbackTextView != null) {
            outState.putString(STATE_FEEDBACK_TEXT, mUserFeedbackTextView.getText().toString());
        }
    }

    //Sets the states of both the clear and submit buttons.
    private void setClearSubmitButtonStates() {
        // Only exactly empty text disables the buttons. Whitespace-only text still enables Clear
        // and Submit.
        if (mUserFeedbackTextView.getText().toString().equals("")) {
            mFeedbackClearView.setEnabled(false);
            mFeedbackSubmitView.setEnabled(false);
        } else {
            mFeedbackClearView.setEnabled(true);
            mFeedbackSubmitView.setEnabled(true);
        }
    }

    //Submitting the feedback.
    private void submitButtonClickHandler() {
        Activity activity = getActivity();

        // Hide system keyboard on screen.
        mWolframCloudApplication.hideSystemKeyboard(activity, null);

        //check if we are online.
        if (mWolframCloudApplication.isOnline()) {
            try {
                // The query begins "?&", and every value is URL-encoded as UTF-8 before it is
                // appended.
                String feedbackUrl = "https://www.feedback-service.example/input/sendmessage.jsp?";
                feedbackUrl += "&Name=" + URLEncoder.encode(WolframCloudContentActivity.getAccountFullName(mWolframCloudApplication.getUserInfo()), "UTF-8");
                feedbackUrl += "&Email=" + URLEncoder.encode(mWolframCloudApplication.getUsername(), "UTF-8");
                feedbackUrl += "&Message=" + URLEncoder.encode(mUserFeedbackTextView.getText().toString(), "UTF-8");
                // The text "&Android version=" is encoded inside the Version value, so it does not
                // start a new parameter. For SDK 28 this gives "Version=%26Android+version%3D28".
                feedbackUrl += "&source=cloud-android&Version=" + URLEncoder.encode("&Android version=" + Build.VERSION.SDK_INT, "UTF-8");
                // Prefixing "" turns a null Build field into the string "null" before it is
                // encoded.
                feedbackUrl += "&Manufacturer=" + URLEncoder.encode("" + Build.MANUFACTURER, "UTF-8");
                feedbackUrl += "&Model=" + URLEncoder.encode("" + Build.MODEL, "UTF-8");
                feedbackUrl += "&Device=" + URLEncoder.encode("" + Build.DEVICE, "UTF-8");
                feedbackUrl += "&Product=" + URLEncoder.encode("" + Build.PRODUCT, "UTF-8");

                // The request is enqueued before the progress dialog is shown. Callbacks reach the
                // UI only through mHandler.post, so they run after this click handler returns, and
                // by then the progress dialog field is already set.
                submitFeedback(feedbackUrl);
                showFeedbackProgressDialogFragment();
            } catch (UnsupportedEncodingException e) {
                // If this is reached, no request is sent and no progress dialog appears.
                Log.e("Wolfram Cloud", "WolframCloudFeedbackFragment URL Exception: " + e);
            }
        } else {
            // No Internet connection.
            displayDialogForNoInternetConnection();
        }
    }

    //Clearing the feedback field.
    private void clearButtonClickHandler() {
        mUserFeedbackTextView.setText("");
    }

    private void displayDialogForNoInternetConnection() {
        WolframCloudContentActivity.showServerErrorDialog(getFragmentManager(), true);
    }

    // Submit feedback.
    private void submitFeedback(String feedbackUrl) {
        Request request = new Request.Builder().url(feedbackUrl).build();
        // Kept so that cancelling the progress dialog can abort this call.
        mFeedbackRequest = mWolframCloudApplication.getOkHttpClient().newCall(request);

        mFeedbackRequest.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread, so dismissing the dialog is posted to
                // the handler.
                mHandler.post(() -> {
                    if (mWolframCloudFeedbackProgressDialogFragment != null) {
                        mWolframCloudFeedbackProgressDialogFragment.dismiss();
                    }
                });

                Log.e("Wolfram Cloud", "WolframCloudConnection Sending Feedback Exception: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread, because string() does blocking I/O.
                // Only the resulting string is posted to the handler.
                if (response.isSuccessful()){
                    String responseFeedback = response.body().string();

                    mHandler.post(() -> onFeedbackPostExecute(responseFeedback));
                } else {
                    response.close();
                    mHandler.post(() -> onFeedbackPostExecute(mWolframCloudApplication.getString(R.string.error_message)));
                }
            }
        });
    }

    //Called after the feedback is sent to the server.
    @Override
    public void onFeedbackPostExecute(String response) {
        if (mWolframCloudFeedbackProgressDialogFragment != null) {
            mWolframCloudFeedbackProgressDialogFragment.dismiss();
        }
        // The fragment may have been detached before the response arrives. In that case no dialog,
        // toast or navigation is attempted.
        if (getActivity() != null) {
            // The server's answer is judged by its text: if the body contains the error message
            // string, it is treated as a failure.
            if (response.contains(mWolframCloudApplication.getString(R.string.error_message))) {
                WolframCloudContentActivity.showServerErrorDialog(getFragmentManager(), false);
            } else {
                Toast.makeText(getActivity(), R.string.feedback_successfully_sent_message, Toast.LENGTH_SHORT).show();
                ((WolframCloudContentActivity) getActivity()).onPressBackButtonUpButton(true);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    //The purpose of this method is to show the feedback progress_dialog_layout fragment from the feedback fragment
    //while waiting for a response from the Wolfram Cloud from the submission of the feedback.
    //--------------------------------------------------------------------------------------------------------------
    private void showFeedbackProgressDialogFragment() {
        // A new progress dialog is made for every submission. Its target fragment lets its
        // onCancel reach this fragment.
        mWolframCloudFeedbackProgressDialogFragment = new WolframCloudFeedbackProgressDialogFragment();
        // The progress dialog calls back this fragment when it is cancelled.
        mWolframCloudFeedbackProgressDialogFragment.setTargetFragment(this, 0);
        mWolframCloudFeedbackProgressDialogFragment.show(getFragmentManager(), CLOUD_FEEDBACK_PROGRESS_FRAGMENT_ID);
    }

    // This method is called when the feedback progress dialog fragment is cancelled.
    public void onCancelFeedbackProgressDialogFragment() {
        // Only reached through the progress dialog, which exists only after submitFeedback has set
        // this call. Cancelling makes OkHttp report an IOException to onFailure.
        mFeedbackRequest.cancel();
    }
}
