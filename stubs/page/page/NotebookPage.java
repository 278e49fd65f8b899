// Stand-in for the cloud notebook page's JavaScript (tests only, not part of the app). Under Robolectric no
// JavaScript runs, so this class plays the page a notebook or form opens in. Tests use it with
// @Config(shadows = {NotebookPage.Engine.class, NotebookPage.Input.class}) and NotebookPage.of(webView).
// Engine (a shadow of WebView) hands it what the app does to its WebView. A page URL is fetched from the stand-in
// server with the WebView's cookies and read into a small notebook model: cells with ids, styles and text;
// groups, open or closed; the selection (the cursor in a cell, selected cells or groups, or the insertion point
// between cells); scroll position and magnification. A "javascript:" URL runs as the page would run it: the
// message relay and focus hook the app injects, the direct calls (documentInterface.evaluateAll,
// insertTextAtCursor, blur) and the posted commands {api:'notebook', version:1, rid, command, ...}. Replies
// (echoing rid, no api member) and the events a page sends when its model changes (selection-change,
// autocompletions, scroll-position-change) are computed from the model and go through the relay to the app's
// "Android" interface, one looper task per message, like window.postMessage. Key events dispatched to the
// WebView, or injected (Input), reach the cell with the cursor. The user's touches on the page: tapCell,
// selectElement, tapBetween, scrollTo, focusField.
package page;

import android.graphics.Rect;
import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Each page load through Engine builds a new NotebookPage from the fetched HTML. The page is
 * stored on the WebView's shadow and in the static shown field, which Input reads. Replies and
 * events all go through postMessage. postMessage queues each message as its own main-looper task,
 * so a test sees them only after the looper runs. Because a command runs inside such a task and
 * then queues its reply, the reply reaches the app after the state change it reports. A
 * selection-change event is posted only while that listener is registered and its JSON differs
 * from the last one sent.
 */
public class NotebookPage {

    /** The WebView as the device runs it: page loads go to the server, scripts and keys to the page. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        @RealObject WebView view;
        public NotebookPage page;

        @Implementation
        protected void loadUrl(String url) {
            loadUrl(url, null);
        }

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            if (url.startsWith("javascript:")) {
                if (page != null) page.run(url.substring("javascript:".length()));
                return;
            }
            super.loadUrl(url, headers);
            view.setFocusableInTouchMode(true);   // as the browser engine sets it up: the page takes keys
            // The page is fetched synchronously on the thread that called loadUrl, before the call
            // returns. A real WebView returns at once and loads in the background.
            page = shown = new NotebookPage(view, url, fetch(url));
            WebViewClient client = getWebViewClient();
            if (client != null) {
                // Both callbacks run back to back in one main-looper task, with a null favicon. A
                // real WebView calls onPageFinished separately, only once the page has loaded, so
                // code that acts between the two calls never gets that gap here.
                new Handler(Looper.getMainLooper()).post(() -> {
                    client.onPageStarted(view, url, null);
                    client.onPageFinished(view, url);
                });
            }
        }

        /** Fills the space it is given, takes the frame it is laid out in and the focus, as a browser view does. */
        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            reflector(Frame.class, view).setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.getSize(heightSpec));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(Frame.class, view).setFrame(left, top, right, bottom);
        }

        @Implementation
        public boolean requestFocus(int direction, Rect previouslyFocused) {
            return reflector(Focus.class, view).requestFocus(direction, previouslyFocused);
        }

        @Implementation
        public View findFocus() {
            // Only the WebView itself is checked, never its children. ViewGroup.findFocus would
            // return a focused descendant.
            return view.isFocused() ? view : null;
        }

        @ForType(ViewGroup.class)
        interface Focus {
            @Direct
            boolean requestFocus(int direction, Rect previouslyFocused);
        }

        @ForType(View.class)
        interface Frame {
            @Direct
            boolean setFrame(int left, int top, int right, int bottom);

            @Direct
            void setMeasuredDimension(int width, int height);
        }

        @Implementation
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Only key-down events reach the page. Every event is reported as handled, even with
            // no page loaded, so none goes on to other key handling. The page never sees key-up
            // events, which a real WebView's page does receive.
            if (page != null && event.getAction() == KeyEvent.ACTION_DOWN) page.key(event);
            return true;
        }
    }

    /** The device's input injection (Instrumentation.sendKeySync): an injected key goes to the window in front. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class Input extends ShadowInputManagerGlobal {
        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // Only key events are delivered, and always to the root view of the page loaded last,
            // whatever window has focus. Motion and other events give false here, where the
            // device's injection accepts any input event.
            NotebookPage front = shown;
            if (!(event instanceof KeyEvent) || front == null) return false;
            new Handler(Looper.getMainLooper()).post(() -> front.webView.getRootView().dispatchKeyEvent((KeyEvent) event));
            return true;
        }
    }

    /** The page loaded last: the one in front. */
    static volatile NotebookPage shown;

    /** The page in the WebView, or null before the app loaded one. */
    public static NotebookPage of(WebView webView) {
        return ((Engine) Shadow.extract(webView)).page;
    }

    public static final class Cell {
        public final String id;
        public final String style;
        public String text;
        public String image;   // data URI of a pasted image

        Cell(String id, String style, String text) {
            this.id = id;
            this.style = style;
            this.text = text;
        }
    }

    /** The page's symbol data: names it completes and their function templates. */
    static final Map<String, String[]> SYMBOLS = new LinkedHashMap<>();
    static {
        SYMBOLS.put("Plot", new String[] {"Plot[f, {x, xmin, xmax}]", "Plot[{f1, f2}, {x, xmin, xmax}]"});
        SYMBOLS.put("Plot3D", new String[] {"Plot3D[f, {x, xmin, xmax}, {y, ymin, ymax}]"});
        SYMBOLS.put("PlotRange", new String[] {"PlotRange -> {min, max}"});
        SYMBOLS.put("Table", new String[] {"Table[expr, n]", "Table[expr, {i, imax}]", "Table[expr, {i, imin, imax}]"});
        SYMBOLS.put("Integrate", new String[] {"Integrate[f, x]", "Integrate[f, {x, xmin, xmax}]"});
        SYMBOLS.put("Sin", new String[] {"Sin[z]"});
        SYMBOLS.put("Solve", new String[] {"Solve[expr, vars]"});
    }
    static final List<String> HEADINGS = List.of("Title", "Chapter", "Subchapter", "Section", "Subsection", "Subsubsection");
    static final List<String> TEXT_INPUTS = List.of("text", "date", "datetime", "datetime-local", "email", "hidden",
            "month", "number", "password", "search", "tel", "time", "url", "week");

    public final WebView webView;
    public final String url;
    public final boolean notebook;
    public final List<Cell> cells = new ArrayList<>();
    public final Set<String> closedGroups = new HashSet<>();
    public final List<String> formFields = new ArrayList<>();
    public String cursorCell;          // the cell with the cursor, or null
    public int caret;
    public final List<String> selected = new ArrayList<>();   // selected cell ("c..") and group ("g..") ids
    public int separator = -1;         // insertion point before cells[separator] (0..size), or -1
    public int scrollTop;
    public double magnification = 1;
    public final List<JSONObject> commands = new ArrayList<>();  // what the app posted, in order
    public final List<String> sent = new ArrayList<>();          // what reached Android.onJsonWindowMessageResponse
    public final Set<String> listeners = new HashSet<>();
    public boolean relay, textareaFocusHook, inputFocusHook;
    private int nextId;
    private String lastSelection = "";
    private final Handler handler = new Handler(Looper.getMainLooper());

    NotebookPage(WebView webView, String url, String html) {
        this.webView = webView;
        this.url = url;
        this.notebook = html.contains("id=\"notebook\"");
        Matcher cell = Pattern.compile("<div class=\"cell\" data-style=\"([^\"]*)\">(.*?)</div>", Pattern.DOTALL).matcher(html);
        while (cell.find()) {
            String text = cell.group(2).replaceAll("(?s).*<textarea[^>]*>(.*)</textarea>.*", "$1");
            cells.add(new Cell("c" + ++nextId, cell.group(1), unescape(text)));
        }
        Matcher input = Pattern.compile("<input type=\"([^\"]*)\" name=\"([^\"]*)\"").matcher(html);
        while (input.find()) {
            if (TEXT_INPUTS.contains(input.group(1))) formFields.add(input.group(2));
        }
        if (notebook && cells.isEmpty()) separator = 0;
    }

    static String fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            // For a status of 400 or more, the error body is read as the page. Neither a failed
            // status nor a failed connection is reported to the WebViewClient, where a real
            // WebView would call onReceivedHttpError or onReceivedError.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";   // a page that does not load stays blank
        }
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    public Cell cell(String id) {
        for (Cell c : cells) if (c.id.equals(id)) return c;
        return null;
    }

    // ---- scripts the app loads ----

    void run(String script) {
        script = script.replaceAll("[\t\n\r]", "");   // URL parsing drops these before the script runs
        // Scripts are not executed. Only these marker substrings are looked for, so a relay or
        // focus-hook script written differently is treated as an ordinary script and sets no flag.
        if (script.contains("addEventListener('message'")) {
            relay = true;
            return;
        }
        if (script.contains("DOMFocusIn")) {
            textareaFocusHook = script.contains("'TEXTAREA'");
            inputFocusHook = script.contains("eventTarget.type == 'text'");
            return;
        }
        if (script.contains("documentInterface.evaluateAll()")) {
            for (Cell c : new ArrayList<>(cells)) if (c.style.equals("Input")) evaluate(c);
        }
        // document.activeElement.blur() takes the DOM focus from the editor; the notebook's selection stays.
        int insert = script.indexOf("insertTextAtCursor(");
        if (insert >= 0 && cursorCell != null) {
            insertText((String) js(script, new int[] {insert + "insertTextAtCursor(".length()}));
        }
        // Each message literal of the script is posted to the window; the setup scripts post theirs at once
        // where the notebook exists (window.wolfram.cloud.mainNotebook), else they wait for 'notebookready'.
        if (script.contains("mainNotebook") && !notebook) return;
        Matcher message = Pattern.compile("\\{\\s*'api'").matcher(script);
        while (message.find()) postMessage((JSONObject) js(script, new int[] {message.start()}));
    }

    /** window.postMessage: the notebook handles its commands, and the app's relay passes every message on. */
    void postMessage(JSONObject data) {
        handler.post(() -> {
            if (notebook && "notebook".equals(data.optString("api"))) {
                commands.add(data);
                command(data);
            }
            if (relay) {
                sent.add(data.toString());
                android("onJsonWindowMessageResponse", data.toString());
            }
        });
    }

    /** Calls a method of the app's "Android" interface, as JavaScript can: only @JavascriptInterface ones. */
    void android(String name, Object arg) {
        Object bridge = ((Engine) Shadow.extract(webView)).getJavascriptInterface("Android");
        if (bridge == null) return;
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                try {
                    m.invoke(bridge, arg);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    void reply(JSONObject request, Object... members) {
        JSONObject r = object("rid", request.opt("rid"));
        for (int i = 0; i < members.length; i += 2) put(r, (String) members[i], members[i + 1]);
        postMessage(r);
    }

    void command(JSONObject m) {
        String command = m.optString("command");
        switch (command) {
            case "addEventListener":
                listeners.add(m.optString("event"));
                reply(m, "success", true);
                break;
            case "getSelection": {
                JSONObject r = object("rid", m.opt("rid"));
                selection(r);
                Cell c = cell(cursorCell);
                if (c != null) {
                    int top = top(cells.indexOf(c)) - scrollTop;
                    put(r, "cursorPosition", object("left", 10 + 8 * caret, "top", top, "bottom", top + 20));
                }
                postMessage(r);
                break;
            }
            case "isEvaluatable": {
                Cell c = cell(m.optString("cellId"));
                reply(m, "isEvaluatable", c != null && c.style.equals("Input"));
                break;
            }
            case "getElements":
                reply(m, "elements", elements(children(m.optString("groupId"))), "isClosed", closedGroups.contains(m.optString("groupId")));
                break;
            case "moveSelectionDirections":
                reply(m, "directions", new JSONArray(directions()));
                break;
            case "moveSelection":
                move(m.optString("direction"));
                reply(m, "success", true);
                break;
            case "openGroup":
            case "closeGroup":
                if (command.equals("openGroup")) closedGroups.remove(m.optString("groupId"));
                else closedGroups.add(m.optString("groupId"));
                reply(m, "success", true);
                break;
            case "evaluateSelection":
                for (Cell c : selectedCells()) if (c.style.equals("Input")) evaluate(c);
                reply(m, "success", true);
                break;
            case "copyData":
            case "cutData": {
                List<Cell> chosen = selectedCells();
                JSONArray data = new JSONArray();
                StringBuilder text = new StringBuilder();
                for (Cell c : chosen) {
                    data.put(object("style", c.style, "text", c.text));
                    text.append(text.length() > 0 ? "\n" : "").append(c.text);
                }
                if (command.equals("cutData") && !chosen.isEmpty()) {
                    int at = cells.indexOf(chosen.get(0));
                    cells.removeAll(chosen);
                    setSelection(null, at);
                }
                reply(m, "json", object("cells", data), "text", text.toString());
                break;
            }
            case "pasteData":
                paste(m);
                reply(m, "success", true);
                break;
            case "insertCellAtCursor":
            case "insertInputAssistant": {
                Cell c = new Cell("c" + ++nextId, command.equals("insertCellAtCursor") ? m.optString("style") : "NaturalLanguageInput", "");
                cells.add(insertionIndex(), c);
                caret = 0;
                setSelection(c.id, -1);
                reply(m, "success", true);
                break;
            }
            case "insertAutocompletion": {
                Cell c = cell(cursorCell);
                if (c != null) replaceWord(c, m.optString("completion"));
                reply(m, "success", c != null);
                break;
            }
            case "getFunctionTemplates": {
                JSONArray images = new JSONArray();
                String[] templates = SYMBOLS.get(m.optString("symbol"));
                for (int i = 0; templates != null && i < templates.length; i++) images.put(image(m.optInt("width", 100), i));
                reply(m, "functionTemplates", images);
                break;
            }
            case "insertFunctionTemplate": {
                String[] templates = SYMBOLS.get(m.optString("symbol"));
                int index = m.optInt("index", -1);
                Cell c = cell(cursorCell);
                boolean ok = c != null && templates != null && index >= 0 && index < templates.length;
                if (ok) replaceWord(c, templates[index]);
                reply(m, "success", ok);
                break;
            }
            case "setOptions":
                magnification = m.optJSONObject("options").optDouble("Magnification", magnification);
                reply(m, "success", true);
                break;
            case "selectElements": {
                JSONArray ids = m.optJSONArray("elements");
                selected.clear();
                for (int i = 0; ids != null && i < ids.length(); i++) selected.add(ids.optString(i));
                cursorCell = null;
                separator = -1;
                selectionChanged();
                reply(m, "success", true);
                break;
            }
            case "getScrollPosition":
                reply(m, "left", 0, "top", scrollTop);
                break;
            case "setScrollPosition":
                scrollTo(m.optInt("top"));
                reply(m, "success", true);
                break;
            default:
                reply(m, "success", false, "error", "Unknown command " + command);
        }
    }

    // ---- the model ----

    static int rank(String style) {
        int i = HEADINGS.indexOf(style);
        return i < 0 ? HEADINGS.size() : i;
    }

    /** Index after the last cell of the group headed by cells[head]. */
    int groupEnd(int head) {
        int end = head + 1;
        while (end < cells.size() && rank(cells.get(end).style) > rank(cells.get(head).style)) end++;
        return end;
    }

    /** The elements inside a group (its heading cell first), or the notebook's top level for "". */
    List<String> children(String groupId) {
        List<String> ids = new ArrayList<>();
        int from = 0, to = cells.size();
        if (groupId.startsWith("g")) {
            Cell head = cell("c" + groupId.substring(1));
            if (head == null) return ids;
            from = cells.indexOf(head);
            to = groupEnd(from);
            ids.add(head.id);
            from++;
        }
        for (int i = from; i < to; ) {
            Cell c = cells.get(i);
            boolean heading = rank(c.style) < HEADINGS.size();
            ids.add(heading ? "g" + c.id.substring(1) : c.id);
            i = heading ? groupEnd(i) : i + 1;
        }
        return ids;
    }

    String parent(String id) {
        for (Cell c : cells) {
            String group = "g" + c.id.substring(1);
            if (rank(c.style) < HEADINGS.size() && children(group).contains(id)) return group;
        }
        return "";
    }

    static JSONArray elements(List<String> ids) {
        JSONArray a = new JSONArray();
        for (String id : ids) a.put(object("type", id.startsWith("g") ? "group" : "cell", "id", id));
        return a;
    }

    List<Cell> selectedCells() {
        List<Cell> out = new ArrayList<>();
        for (String id : selected) {
            if (id.startsWith("g")) {
                int head = cells.indexOf(cell("c" + id.substring(1)));
                if (head >= 0) out.addAll(cells.subList(head, groupEnd(head)));
            } else if (cell(id) != null) {
                out.add(cell(id));
            }
        }
        if (out.isEmpty() && cell(cursorCell) != null) out.add(cell(cursorCell));
        return out;
    }

    List<String> directions() {
        List<String> d = new ArrayList<>();
        if (separator >= 0) {
            if (separator > 0) d.add("up");
            if (separator < cells.size()) d.add("down");
        } else if (!selected.isEmpty()) {
            String id = selected.get(0);
            List<String> siblings = children(parent(id));
            if (id.startsWith("g") && !closedGroups.contains(id)) d.add("in");
            if (!parent(id).isEmpty()) d.add("out");
            if (siblings.indexOf(id) > 0) d.add("previous");
            if (siblings.indexOf(id) < siblings.size() - 1) d.add("next");
        }
        return d;
    }

    void move(String direction) {
        if (!directions().contains(direction)) return;
        if (separator >= 0) {
            setSelection(null, separator + (direction.equals("up") ? -1 : 1));
            return;
        }
        String id = selected.get(0);
        List<String> siblings = children(parent(id));
        String target = direction.equals("in") ? children(id).get(0) : direction.equals("out") ? parent(id)
                : siblings.get(siblings.indexOf(id) + (direction.equals("previous") ? -1 : 1));
        selectElement(target);
    }

    /** Where a new cell goes: at the insertion point, else after the cursor's cell or the selection. */
    int insertionIndex() {
        if (separator >= 0) return separator;
        List<Cell> chosen = selectedCells();
        return chosen.isEmpty() ? cells.size() : cells.indexOf(chosen.get(chosen.size() - 1)) + 1;
    }

    void paste(JSONObject m) {
        Cell c = cell(cursorCell);
        if (m.has("text") && c != null) {
            insertText(m.optString("text"));
            return;
        }
        List<Cell> pasted = new ArrayList<>();
        JSONArray data = m.optJSONObject("json") == null ? null : m.optJSONObject("json").optJSONArray("cells");
        for (int i = 0; data != null && i < data.length(); i++) {
            pasted.add(new Cell("c" + ++nextId, data.optJSONObject(i).optString("style"), data.optJSONObject(i).optString("text")));
        }
        if (m.has("text")) pasted.add(new Cell("c" + ++nextId, "Input", m.optString("text")));
        if (m.has("image")) {
            Cell image = new Cell("c" + ++nextId, "Output", "");
            image.image = m.optJSONObject("image").optString("uri");
            pasted.add(image);
        }
        int at = insertionIndex();
        cells.addAll(at, pasted);
        setSelection(null, at + pasted.size());
    }

    void evaluate(Cell input) {
        int at = cells.indexOf(input) + 1;
        if (at == cells.size() || !cells.get(at).style.equals("Output")) {
            cells.add(at, new Cell("c" + ++nextId, "Output", ""));
            if (separator >= at) separator++;
        }
        cells.get(at).text = Arithmetic.value(input.text);
    }

    int top(int index) {
        int top = 40;
        for (int i = 0; i < index; i++) top += 20 + 24 * cells.get(i).text.split("\n", -1).length;
        return (int) Math.round(top * magnification);
    }

    void insertText(String text) {
        Cell c = cell(cursorCell);
        c.text = c.text.substring(0, caret) + text + c.text.substring(caret);
        caret += text.length();
        autocompletions(c);
    }

    /** Puts text in place of the symbol name before the cursor. */
    void replaceWord(Cell c, String text) {
        int start = caret - needle(c).length();
        c.text = c.text.substring(0, start) + c.text.substring(caret);
        caret = start;
        insertText(text);
    }

    /** The symbol name being typed: the name that ends at the cursor. */
    String needle(Cell c) {
        Matcher word = Pattern.compile("[A-Za-z$][A-Za-z0-9$]*$").matcher(c.text.substring(0, caret));
        return word.find() ? word.group() : "";
    }

    void autocompletions(Cell c) {
        if (!listeners.contains("autocompletions")) return;
        String needle = needle(c);
        JSONArray completions = new JSONArray();
        for (String name : SYMBOLS.keySet()) {
            if (!needle.isEmpty() && name.toLowerCase().startsWith(needle.toLowerCase())) completions.put(name);
        }
        postMessage(object("event", "autocompletions", "type", "symbol", "needle", needle, "completions", completions));
    }

    void key(KeyEvent event) {
        Cell c = cell(cursorCell);
        if (c == null) return;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DEL:
                if (caret > 0) {
                    c.text = c.text.substring(0, caret - 1) + c.text.substring(caret);
                    caret--;
                    autocompletions(c);
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
                insertText("\n");
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                caret = Math.max(0, caret - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                caret = Math.min(c.text.length(), caret + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                int to = cells.indexOf(c) + (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                if (to >= 0 && to < cells.size()) tapCell(cells.get(to).id);
                break;
            }
            default:
                if (event.getUnicodeChar() != 0) insertText(String.valueOf((char) event.getUnicodeChar()));
        }
    }

    // ---- selection and events ----

    void setSelection(String cursor, int between) {
        selected.clear();
        cursorCell = cursor;
        separator = between;
        selectionChanged();
    }

    void selection(JSONObject o) {
        put(o, "elements", elements(selected));
        put(o, "inCell", cursorCell == null ? null : object("id", cursorCell));
        put(o, "separator", separator < 0 ? null : object(
                "before", separator > 0 ? object("id", cells.get(separator - 1).id) : null,
                "after", separator < cells.size() ? object("id", cells.get(separator).id) : null));
    }

    void selectionChanged() {
        JSONObject event = object("event", "selection-change");
        selection(event);
        if (listeners.contains("selection-change") && !event.toString().equals(lastSelection)) {
            lastSelection = event.toString();
            postMessage(event);
        }
    }

    // ---- the user's touches on the page ----

    /** Puts the cursor at the end of a cell; its editor (a textarea) takes the focus. */
    public void tapCell(String id) {
        caret = cell(id).text.length();
        if (textareaFocusHook) handler.post(() -> android("onEditorFocus", "0"));
        setSelection(id, -1);
    }

    /** Selects a cell or a group (its bracket). */
    public void selectElement(String id) {
        selected.clear();
        selected.add(id);
        cursorCell = null;
        separator = -1;
        selectionChanged();
    }

    /** Puts the insertion point before cells[index] (index = size: after the last cell). */
    public void tapBetween(int index) {
        setSelection(null, index);
    }

    public void scrollTo(int top) {
        scrollTop = top;
        if (listeners.contains("scroll-position-change")) postMessage(object("event", "scroll-position-change", "top", top));
    }

    /** Focuses a text field of a form page: the focus hook reports the field's top in CSS pixels. */
    public void focusField(String name) {
        int top = 120 + 60 * formFields.indexOf(name);
        if (inputFocusHook) handler.post(() -> android("onEditorFocus", String.valueOf(top)));
    }

    // ---- helpers ----

    static JSONObject object(Object... members) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < members.length; i += 2) put(o, (String) members[i], members[i + 1]);
        return o;
    }

    static void put(JSONObject o, String name, Object value) {
        try {
            o.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A template's picture, width CSS pixels wide, as the data URI the page sends. */
    static String image(int width, int index) {
        BufferedImage img = new BufferedImage(Math.max(width, 1), 24, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 24; y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, x < 8 * (index + 1) ? 0x2E86DE : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Reads the JavaScript literal (object, array, string, number, true, false, null) at pos[0]. */
    static Object js(String s, int[] pos) {
        while (Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
        char c = s.charAt(pos[0]);
        if (c == '{' || c == '[') {
            JSONObject o = new JSONObject();
            JSONArray a = new JSONArray();
            pos[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(pos[0])) || s.charAt(pos[0]) == ',') pos[0]++;
                if (s.charAt(pos[0]) == (c == '{' ? '}' : ']')) {
                    pos[0]++;
                    return c == '{' ? o : a;
                }
                if (c == '[') {
                    a.put(js(s, pos));
                    continue;
                }
                Object key = js(s, pos);
                while (s.charAt(pos[0]) != ':') pos[0]++;
                pos[0]++;
                put(o, key.toString(), js(s, pos));
            }
        }
        if (c == '\'' || c == '"') {
            StringBuilder b = new StringBuilder();
            for (pos[0]++; s.charAt(pos[0]) != c; pos[0]++) {
                char ch = s.charAt(pos[0]);
                if (ch == '\\') {
                    ch = s.charAt(++pos[0]);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(pos[0] + 1, pos[0] + 5), 16);
                        pos[0] += 4;
                    } else if (ch == 'n') {
                        ch = '\n';
                    }
                }
                b.append(ch);
            }
            pos[0]++;
            return b.toString();
        }
        int start = pos[0];
        while (pos[0] < s.length() && (Character.isLetterOrDigit(s.charAt(pos[0])) || "._$+-".indexOf(s.charAt(pos[0])) >= 0)) pos[0]++;
        String word = s.substring(start, pos[0]);
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        if (word.equals("null")) return null;
        if (word.matches("-?\\d+")) return Integer.valueOf(word);
        if (word.matches("-?[\\d.]+([eE][-+]?\\d+)?")) return Double.valueOf(word);
        return word;   // an unquoted name
    }

    /** The page's evaluation: integer arithmetic (+ - * / and parentheses); anything else comes back as it is. */
    static final class Arithmetic {
        final String s;
        int p;

        Arithmetic(String s) {
            this.s = s.replace(" ", "");
        }

        static String value(String input) {
            // Only input made of digits, + - * / parentheses and spaces is computed, so "2*(3+4)"
            // gives "14". Everything else comes back as its own text, where an evaluation on the
            // server would compute a value. This covers names such as Sin[0], a leading minus such
            // as "-3" (the empty number fails to parse) and "6/4" (6 % 4 is not 0). It also covers
            // division by zero and an unclosed "(1+2" (p ends past the length).
            if (!input.matches("[\\d+\\-*/() ]+")) return input;
            try {
                Arithmetic a = new Arithmetic(input);
                long v = a.sum();
                return a.p == a.s.length() ? Long.toString(v) : input;
            } catch (RuntimeException e) {
                return input;
            }
        }

        long sum() {
            long v = product();
            while (p < s.length() && (s.charAt(p) == '+' || s.charAt(p) == '-')) v = s.charAt(p++) == '+' ? v + product() : v - product();
            return v;
        }

        long product() {
            long v = atom();
            while (p < s.length() && (s.charAt(p) == '*' || s.charAt(p) == '/')) {
                if (s.charAt(p++) == '*') {
                    v *= atom();
                } else {
                    long d = atom();
                    if (d == 0 || v % d != 0) throw new ArithmeticException("not an integer");
                    v /= d;
                }
            }
            return v;
        }

        long atom() {
            if (s.charAt(p) == '(') {
                p++;
                long v = sum();
                p++;
                return v;
            }
            int start = p;
            while (p < s.length() && Character.isDigit(s.charAt(p))) p++;
            return Long.parseLong(s.substring(start, p));
        }
    }
}
