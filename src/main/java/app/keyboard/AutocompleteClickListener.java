/*
 * Handles a tap on an autocompletion suggestion. It stores the suggestion text as the pair view's
 * functionName and shows the function templates and documentation buttons. When a notebook
 * fragment was given, it also loads a javascript: URL in that fragment's web view, which posts an
 * insertAutocompletion notebook message carrying the suggestion.
 */
package app.keyboard;

import android.view.View;
import android.widget.TextView;

import cloud.ui.FileBrowserFragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.keyboard.WolframCloudKeyboardPairView;

import java.util.Locale;

public final class AutocompleteClickListener implements View.OnClickListener {
    public final FileBrowserFragment notebookView;
    public final WolframCloudKeyboardPairView pairView;
    public final TextView textView;

    public AutocompleteClickListener(WolframCloudKeyboardPairView pairView, TextView textView, FileBrowserFragment notebookView) {
        this.pairView = pairView;
        this.textView = textView;
        this.notebookView = notebookView;
    }

    @Override
    public final void onClick(View v) {
        pairView.functionName = textView.getText().toString();
        pairView.findViewById(R.id.function_templates_button).setVisibility(View.VISIBLE);
        pairView.findViewById(R.id.function_documentation_button).setVisibility(View.VISIBLE);
        FileBrowserFragment fbf = notebookView;
        // With no fragment, the buttons still appear but nothing is inserted into the notebook.
        if (fbf != null) {
            fbf.webView.loadUrl("javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid' : 'INSERT_AUTOCOMPLETION', 'command': 'insertAutocompletion', 'completion': " + jsStringLiteral(textView.getText().toString()) + " };window.postMessage(messageData, '*');");
        }
    }

    /**
     * Wraps the text in single quotes and escapes every character except ASCII letters and digits
     * as a backslash, u and four lowercase hex digits. Quotes, backslashes or line breaks
     * therefore cannot end the literal early. For example, the space in "a b" becomes backslash,
     * u, 0020.
     */
    private static String jsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }
}
