/*
 * Screen where the user types feedback. The text field drives the clear and submit buttons, and
 * clicks on them go to FeedbackClearClickListener and FeedbackSendClickListener. The view is
 * inflated in onCreateView and its parts are looked up in onViewCreated, so those fields are null
 * before then. The typed text survives recreation under FEEDBACK_TEXT. FeedbackCallback posts its
 * result jobs to handler and reads app for the error text.
 */
package cloud.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

import okhttp3.Call;

public class FeedbackFragment extends Fragment {

    public WolframCloudApplication app = WolframCloudApplication.instance;
    public Button clearButton;
    public Button submitButton;
    public TextView feedbackText;
    public View rootView;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment, so posted
     * jobs run on that thread.
     */
    public Handler handler = new Handler();

    public FeedbackProgressDialogFragment progressDialog;

    public static final int DEFAULT_ID = 0;
    /**
     * FeedbackProgressDialogFragment.onCancel cancels this call, so it must be set before that dialog can
     * be cancelled.
     */
    public Call pendingCall;


    public FeedbackFragment() {}

    public final void clearFeedback()  { this.feedbackText.setText(""); }


    // Both buttons are enabled only while there is feedback text
    public final void updateButtons() {

        String userFeedbackText = this.feedbackText.getText().toString();

        // Only the exact empty string disables the buttons; text made only of spaces counts as
        // feedback and enables both.
        if (userFeedbackText.equals("")) {
            this.clearButton.setEnabled(false);
            this.submitButton.setEnabled(false);
            return;
        }

        this.clearButton.setEnabled(true);
        this.submitButton.setEnabled(true);
        return;

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)    {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.cloud_feedback_frag, container, false);
        rootView.setOnTouchListener(TouchBlocker.INSTANCE);

        return rootView;

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // rootView is the view inflated in onCreateView, which the lifecycle runs before this
        // method.
        feedbackText = rootView.findViewById(R.id.user_feedback_text);
        clearButton = rootView.findViewById(R.id.feedback_clear);
        submitButton = rootView.findViewById(R.id.feedback_submit);
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { updateButtons();  }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}

        };

        // The watcher is attached before the text is restored or cleared, so that setText also
        // reaches updateButtons.
        feedbackText.addTextChangedListener(textWatcher);
        clearButton.setOnClickListener(new FeedbackClearClickListener(this));
        submitButton.setOnClickListener(new FeedbackSendClickListener(this));

        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            feedbackText.setText(savedInstanceState.getString("FEEDBACK_TEXT"));
        }
        else {
            clearFeedback();
        }

        // Sets the buttons once more from the final text.
        updateButtons();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
            // The field is null when the view was never created, and then no text is saved.
            if (feedbackText != null) {
                outState.putString("FEEDBACK_TEXT", feedbackText.getText().toString());
            }
    }

}
