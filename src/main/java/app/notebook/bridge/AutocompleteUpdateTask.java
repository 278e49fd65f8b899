/*
 * Handles a notebook autocompletions event on the keyboard. When the event has completions, it
 * fills the keyboard's horizontal strip with one inflated button per completion, colors the
 * needle-length prefix of each, and gives each button click and long-click listeners. An empty
 * list hides the strip, but only if the keyboard is marked visible. The button container and
 * scroll view are looked up from autocompletionsView once, stored on the keyboard, and reused by
 * later events.
 */
package app.notebook.bridge;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.keyboard.AutocompleteClickListener;
import app.keyboard.KeyLongClickListener;
import cloud.ui.FileBrowserFragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.data.NotebookMessageResponse;
import com.fenvetra.android.cloud.keyboard.WolframCloudKeyboardPairView;

import java.util.List;

public final class AutocompleteUpdateTask implements Runnable {

    public final WebMessageHandler host;
    public final NotebookMessageResponse response;

    public AutocompleteUpdateTask(WebMessageHandler host, NotebookMessageResponse response) {
        this.host = host;
        this.response = response;
    }

    @Override
    public final void run() {
        final FileBrowserFragment notebook = host.notebookView;
        // When the notebook has no keyboard view, the event is dropped and nothing changes.
        final WolframCloudKeyboardPairView keyboard = notebook.keyboardView;
        if (keyboard != null) {
            final List autocompletions = response.getAutocompletionsEvent().autocompletionsArray;
            final String needle = response.getAutocompletionsEvent().needle;

            // The fragment link is set on every event, before the empty check, so both branches
            // leave it pointing at the current notebook.
            keyboard.fileFragment = notebook;
            if (!(autocompletions.isEmpty())) {
                keyboard.keyboardVisible = true;

                if (keyboard.keysContainer == null) {
                    keyboard.keysContainer = keyboard.autocompletionsView.findViewById(R.id.autocomplete_buttons_linearLayout);
                }

                if (keyboard.scrollView == null) {
                    keyboard.scrollView = keyboard.autocompletionsView.findViewById(R.id.autocompletions_horizontal_scroll_view);
                }

                keyboard.scrollView.setWolframCloudKeyboardPairView(keyboard);
                // Each new list starts scrolled to its leftmost button.
                keyboard.scrollView.setScrollX(0);

                // Clear autocompletion buttons
                keyboard.keysContainer.removeAllViews();

                // Show autocompletion buttons
                keyboard.autocompletionsView.setVisibility(View.VISIBLE);

                TextView autocompletionButton;
                // Buttons are inflated with attachToRoot false and then appended one at a time, so
                // their order on screen matches the list order.
                for (int i = 0, listSize = autocompletions.size(); i < listSize; i++) {
                    autocompletionButton = (TextView) LayoutInflater.from(keyboard.getContext())
                            .inflate(R.layout.autocomplete_button_view, keyboard.keysContainer, false);
                    SpannableString text = new SpannableString((CharSequence) autocompletions.get(i));
                    // The colored span runs from 0 to needle.length(); with needle "Pl" and
                    // completion "Plot", only "Pl" takes the highlight color.
                    text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(keyboard.getContext(), R.color.autocompletions_horizontal_scroll_view_autocomplete_button_highlightedTextColor)), 0, needle.length(), 0);
                    autocompletionButton.setText(text);

                    AutocompleteClickListener autocompleteClickListener =
                            new AutocompleteClickListener(keyboard, autocompletionButton, notebook);

                    KeyLongClickListener autoCompletionLongClickListener = new KeyLongClickListener(keyboard, autocompletionButton);

                    autocompletionButton.setOnClickListener(autocompleteClickListener);
                    autocompletionButton.setOnLongClickListener(autoCompletionLongClickListener);

                    keyboard.keysContainer.addView(autocompletionButton);
                }
            } else if (keyboard.keyboardVisible) {
                keyboard.autocompletionsView.setVisibility(View.GONE);
            }
        }
    }
}
