/*
 * Drives the notebook screen, with the notebook page played by NotebookPage through the shadows in
 * @Config. The page answers the app's commands and records cells, selection, commands and sent
 * messages. Each test signs in and taps down a path with open(), which sets browser, then screen
 * and page when a file screen opens. Steps act on views found by resource name and then check what
 * the page recorded. After each action idle() advances the main looper by 500 ms so that posted
 * work runs.
 */
package com.fenvetra.android.cloud;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.data.NotebookMessageResponse;
import com.fenvetra.android.cloud.keyboard.CustomKeyboard;
import com.fenvetra.android.cloud.keyboard.WolframCloudKeyboardPairView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import app.keyboard.SwipeKeyboardView;
import app.notebook.bridge.WebMessageHandler;
import page.NotebookPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Notebook jobs J23-J30: the app's notebook screen with the page played by page.NotebookPage. */
@Config(shadows = {NotebookPage.Engine.class, NotebookPage.Input.class})
public class NotebookTest extends AppTestBase {

    // Set by open() on sign-in; rows are tapped in it.
    private Activity browser;
    // Both are set by tap() only when a file screen opens, and are replaced when a file is opened
    // again.
    private WolframCloudFileWebViewActivity screen;
    private NotebookPage page;

    @Test
    public void appKeyboardSendsKeysSwitchesLayoutEvaluatesAndTakesSpeech() throws Exception {
        open("Welcome.nb");
        // Tapping into a cell brings up the app's keyboard pair.
        page.tapCell("c2");
        idle();
        WolframCloudKeyboardPairView keyboard = (WolframCloudKeyboardPairView) find(screen, "keyboard_pair_view");
        assertNotNull(keyboard);
        press(keyboard.lowerKeyboard, KeyEvent.KEYCODE_X);
        press(keyboard.lowerKeyboard, 0xFE020);   // the layout key: symbols and digits
        press(keyboard.lowerKeyboard, KeyEvent.KEYCODE_2);
        // x, then the layout key, then 2 leaves the cell ending in "x2", so the digit came from
        // the other layout.
        assertTrue(page.cell("c2").text.endsWith("x2"));
        press(keyboard.upperKeyboard, 0xFE170);   // evaluate
        // Evaluating adds an Output cell as the third cell.
        assertEquals("Output", page.cells.get(2).style);
        press(keyboard.upperKeyboard, 0xFE029);   // speech
        // The speech key starts recognition for a result. The delivered result "Sin x" is appended
        // to the cell, giving "x2Sin x".
        Intent speech = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("Sin x");
        Shadows.shadowOf(screen).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        waitUntil(() -> page.cell("c2").text.endsWith("x2Sin x"));
    }

    @Test
    public void evaluateKeyIsDisabledWhereTheCellCannotBeEvaluated() throws Exception {
        open("Welcome.nb");
        page.tapCell("c1");   // the title
        idle();
        // On the title cell, evaluate sends no evaluateSelection, and the page keeps its two
        // cells.
        press(keyboard().upperKeyboard, 0xFE170);
        assertFalse(page.commands.toString().contains("evaluateSelection"));
        assertEquals(2, page.cells.size());
    }

    @Test
    public void autocompleteStripShowsThePagesCompletionsAndATapInsertsOne() throws Exception {
        open("Welcome.nb");
        page.tapCell("c2");
        idle();
        // Typing " pl" after "1 + 1." makes "pl" the text being completed.
        type(KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_L);
        assertEquals(View.VISIBLE, keyboard().autocompletionsView.getVisibility());
        ViewGroup strip = (ViewGroup) find(screen, "autocomplete_buttons_linearLayout");
        assertEquals(Arrays.asList("Plot", "Plot3D", "PlotRange"), texts(strip));
        // The second button is Plot3D. It replaces "pl", so the cell then ends "1. Plot3D".
        strip.getChildAt(1).performClick();
        idle();
        assertTrue(page.cell("c2").text.endsWith("1. Plot3D"));
    }

    @Test
    public void templatesKeyShowsTheSymbolsTemplatesAndATapInsertsOneThenTheKeyboardReturns() throws Exception {
        open("Welcome.nb");
        page.tapCell("c2");
        idle();
        type(KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_L);
        assertEquals(View.GONE, find(screen, "function_templates_button").getVisibility());   // no completion chosen yet
        ((ViewGroup) find(screen, "autocomplete_buttons_linearLayout")).getChildAt(0).performClick();   // Plot
        assertEquals(View.VISIBLE, find(screen, "function_templates_button").getVisibility());
        idle();
        // The templates button appears only once a completion has been chosen. Tapping it swaps
        // the keyboard for the template list, which has two entries for Plot.
        find(screen, "function_templates_button").performClick();
        idle();
        assertNull(find(screen, "keyboard_pair_view"));
        RecyclerView templates = (RecyclerView) find(screen, "function_templates_recycler_view");
        assertEquals(2, templates.getAdapter().getItemCount());
        templates.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // Picking the second template inserts it, closes the list and brings back the keyboard.
        assertTrue(page.cell("c2").text.endsWith("1. Plot[{f1, f2}, {x, xmin, xmax}]"));
        assertNull(find(screen, "function_templates_recycler_view"));
        assertNotNull(find(screen, "keyboard_pair_view"));
    }

    @Test
    public void insertionRaftNewCellGoesThroughBothCellDialogsAndInsertsTheCell() throws Exception {
        open("Welcome.nb");
        // A tap between cells shows the insertion raft, with up enabled and left disabled at this
        // point.
        page.tapBetween(1);
        idle();
        assertNotNull(find(screen, "cell_insertion_raft"));
        assertTrue(find(screen, "up_cell_insertion_raft_button").isEnabled());
        assertFalse(find(screen, "left_cell_insertion_raft_button").isEnabled());
        find(screen, "new_cell_insert_cell_insertion_raft_button").performClick();
        idle();
        choose("CloudInsertCellDialogFragment", 3);   // styled text
        choose("CloudStyledTextDialogFragment", 3);   // Section
        assertEquals("Section", page.cells.get(1).style);
        // The new Section cell sits at index 1 and holds the cursor, and the raft has given way to
        // the keyboard.
        assertEquals(page.cells.get(1).id, page.cursorCell);
        assertNull(find(screen, "cell_insertion_raft"));
        assertNotNull(find(screen, "keyboard_pair_view"));
    }

    @Test
    public void cancellingTheCellStyleDialogReopensTheInsertCellDialog() throws Exception {
        open("Welcome.nb");
        page.tapBetween(1);
        idle();
        find(screen, "new_cell_insert_cell_insertion_raft_button").performClick();
        idle();
        choose("CloudInsertCellDialogFragment", 3);
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CloudStyledTextDialogFragment")).getDialog().cancel();
        idle();
        assertTrue(((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CloudInsertCellDialogFragment")).getDialog().isShowing());
        assertEquals(2, page.cells.size());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void insertionRaftArrowsPasteAndInputCellOnATablet() throws Exception {
        open("Welcome.nb");
        page.tapBetween(2);
        idle();
        // The insertion point after the last cell cannot move down; moving up puts the separator
        // at 1 and enables down.
        assertFalse(find(screen, "down_cell_insertion_raft_button").isEnabled());
        find(screen, "up_cell_insertion_raft_button").performClick();
        idle();
        assertEquals(1, page.separator);
        assertTrue(find(screen, "down_cell_insertion_raft_button").isEnabled());
        clipboard().setPrimaryClip(ClipData.newPlainText("note", "2 + 3"));
        find(screen, "paste_cell_insertion_raft_button").performClick();
        idle();
        // Paste inserts the clipboard text as a new cell at the separator.
        assertEquals("2 + 3", page.cells.get(1).text);
        assertEquals(View.VISIBLE, find(screen, "input_cell_insert_cell_insertion_raft_button").getVisibility());
        find(screen, "input_cell_insert_cell_insertion_raft_button").performClick();
        idle();
        // The input cell goes below the pasted one, at index 2, and takes the cursor.
        assertEquals("Input", page.cells.get(2).style);
        assertEquals(page.cells.get(2).id, page.cursorCell);
    }

    @Test
    public void selectionRaftOnACellEvaluatesMovesAndCopies() throws Exception {
        open("Welcome.nb");
        page.selectElement("c2");
        idle();
        assertNotNull(find(screen, "cell_selection_raft"));
        assertTrue(find(screen, "evaluate_cell_selection_raft_button").isEnabled());
        find(screen, "evaluate_cell_selection_raft_button").performClick();
        idle();
        // Selecting c2 and evaluating from the raft adds an Output cell, as the keyboard's
        // evaluate key does.
        assertEquals("Output", page.cells.get(2).style);
        find(screen, "up_cell_selection_raft_button").performClick();   // previous
        idle();
        assertEquals(Arrays.asList("c1"), page.selected);
        // On the title cell c1, evaluate is disabled.
        assertFalse(find(screen, "evaluate_cell_selection_raft_button").isEnabled());
        find(screen, "copy_cell_selection_raft_button").performClick();
        idle();
        // Copy puts the cell's text on the clipboard under the label CutCopyData.
        assertEquals("CutCopyData", clipboard().getPrimaryClip().getDescription().getLabel());
        assertEquals("Welcome", clipboard().getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void selectionRaftOnAGroupClosesItCutsItAndPastesItBack() throws Exception {
        open("Welcome.nb");
        page.selectElement("g1");
        idle();
        Button toggle = (Button) find(screen, "open_close_group_cell_selection_raft_button");
        assertEquals(screen.getString(R.string.close_group), toggle.getText().toString());
        toggle.performClick();
        idle();
        // Closing the group is recorded by the page, and the button's label flips to open.
        assertTrue(page.closedGroups.contains("g1"));
        assertEquals(screen.getString(R.string.open_group), toggle.getText().toString());
        find(screen, "cut_cell_selection_raft_button").performClick();
        idle();
        assertTrue(page.cells.isEmpty());
        // Cutting the group empties the notebook and copies both cell texts joined by a newline.
        assertEquals("Welcome\nWelcome! Try 1 + 1.", clipboard().getPrimaryClip().getItemAt(0).getText());
        find(screen, "paste_cell_insertion_raft_button").performClick();   // the insertion point is left
        idle();
        // Pasting brings back both cells with their Title and Input styles.
        assertEquals(Arrays.asList("Title", "Input"), Arrays.asList(page.cells.get(0).style, page.cells.get(1).style));
        assertEquals("Welcome! Try 1 + 1.", page.cells.get(1).text);
    }

    @Test
    public void cameraPictureIsPastedIntoTheNotebookAfterTheCameraPermission() throws Exception {
        open("Welcome.nb");
        page.tapCell("c2");
        idle();
        press(keyboard().upperKeyboard, 0xFE172);   // insert image
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A camera activity is registered so that the capture intent resolves to something.
        Shadows.shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        find(screen, "take_photo_insert_image_layout").performClick();
        // The permission request comes first, with request code 51, and grant answers with that
        // same code.
        assertEquals(51, Shadows.shadowOf(screen).getLastRequestedPermission().requestCode);
        grant(51, Manifest.permission.CAMERA);
        Intent shot = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri target = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);   // the app's FileProvider: images = external Pictures
        // The camera's work is played by writing the PNG to the file behind the output URI.
        Files.write(new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), target.getLastPathSegment()).toPath(), png());
        // No data is returned, because the picture is read from the output file.
        Shadows.shadowOf(screen).receiveResult(shot, Activity.RESULT_OK, null);
        idle();
        assertTrue(page.cells.get(2).image.startsWith("data:image/png;base64,"));
    }

    @Test
    public void galleryImageIsPastedAfterTheStoragePermissionOnOldSdks() throws Exception {
        open("Welcome.nb");
        page.tapCell("c2");
        idle();
        press(keyboard().upperKeyboard, 0xFE172);
        // Lowering SDK_INT makes the app ask for storage permission before it picks an image. The
        // finally block sets it to 35 even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);   // a device before Q
        try {
            find(screen, "choose_image_insert_image_layout").performClick();
            assertEquals(52, Shadows.shadowOf(screen).getLastRequestedPermission().requestCode);
            grant(52, Manifest.permission.READ_EXTERNAL_STORAGE);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        Intent pick = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(screen.getCacheDir(), "picture.png");
        Files.write(picture.toPath(), png());
        // The picked image comes back as a file URI in the result data.
        Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        assertTrue(page.cells.get(2).image.startsWith("data:image/png;base64,"));
    }

    @Test
    public void leavingKeepsScrollPositionAndMagnificationForReopening() throws Exception {
        open("Welcome.nb");
        // Scroll position 240 and magnification 1.2 are set, and both must be back after
        // reopening.
        page.scrollTo(240);
        Shadows.shadowOf(screen).clickMenuItem(R.id.font_size);
        idle();
        find(screen, "larger_fontsize_layout").performClick();
        idle();
        assertEquals(1.2, page.magnification, 1e-6);
        screen.onBackPressed();   // closes the font size sheet
        screen.onBackPressed();   // leaves the notebook
        idle();
        assertTrue(screen.isFinishing());
        // The browser is still shown after the screen finishes, so its row can be tapped again;
        // tap() then binds page to the new screen.
        tap("Welcome.nb");
        assertEquals(240, page.scrollTop);
        assertEquals(1.2, page.magnification, 1e-6);
    }

    @Test
    public void formFieldWithFocusGetsTheFormKeyboard() throws Exception {
        open("Forms", "Survey");
        page.focusField("value");
        idle();
        List<Integer> keys = new ArrayList<>();
        // Reads the first code of each key on the upper keyboard, in order.
        for (CustomKeyboard.Key key : keyboard().upperKeyboard.keyboard.allKeys) keys.add(key.codes[0]);
        assertEquals(Arrays.asList(0xFE029, 21, 22, 19, 20), keys);   // speech and arrows, no evaluate key
    }

    @Test
    public void pageRepliesParseIntoNotebookResponses() throws Exception {
        open("Welcome.nb");
        page.selectElement("g1");
        idle();
        page.tapCell("c2");
        idle();
        type(KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_P);
        assertNull(JsonUtil.parseMessageResponse(page.sent.get(0)));   // the relay's echo of a request
        // The separator's second element carries the value the page sent.
        assertEquals("INITIAL_GET_SELECTION_SEPARATOR", parse("INITIAL_GET_SELECTION").getSeparator()[1]);
        NotebookMessageResponse elements = parse("GET_ELEMENTS");
        // The first two elements read back as cells c1 and c2, each with its type and id.
        assertEquals("cell c1, cell c2", elements.getNotebookElements().get(0).type + " " + elements.getNotebookElements().get(0).id
                + ", " + elements.getNotebookElements().get(1).type + " " + elements.getNotebookElements().get(1).id);
        assertFalse(elements.getIsClosed());
        assertEquals(Arrays.asList("in"), parse("MOVE_SELECTION_DIRECTIONS_SELECTION_CELL").getMoveSelectionDirections());
        NotebookMessageResponse selection = parse("GET_SELECTION");
        assertEquals("c2", selection.getInCell());
        int top = new JSONObject(last("{\"rid\":\"GET_SELECTION\"")).getJSONObject("cursorPosition").getInt("top");
        assertEquals(top, selection.getCursorPosition()[1], 1e-9);   // left, top, bottom: read by position
        NotebookMessageResponse.AutocompletionsEvent completions = JsonUtil.parseMessageResponse(last("\"autocompletions\"")).getAutocompletionsEvent();
        assertEquals("p", completions.needle);
        assertEquals(Arrays.asList("Plot", "Plot3D", "PlotRange"), completions.autocompletionsArray);
        assertEquals("c1", JsonUtil.parseMessageResponse("{\"rid\":\"GET_ELEMENTS\",\"elements\":[{\"type\":\"cell\",\"id\":\"c1\",\"style\":\"Input\"}]}")
                .getNotebookElements().get(0).id);   // members besides type and id are passed over
        assertEquals("p", JsonUtil.parseMessageResponse("{\"event\":\"autocompletions\",\"needle\":\"p\",\"rid\":\"r1\"}")
                .getAutocompletionsEvent().needle);
        // For this rid, a fractional top makes parseMessageResponse throw NumberFormatException
        // instead of returning a response.
        try {
            JsonUtil.parseMessageResponse("{\"rid\":\"GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE\",\"top\":12.5}");
            fail("a fractional top must drop the message");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void selectionChangeEventsPickTheRaftOrTheKeyboardAndARepeatIsDropped() throws Exception {
        open("Welcome.nb");
        page.tapBetween(0);
        idle();
        assertNotNull(find(screen, "cell_insertion_raft"));
        page.selectElement("c2");
        idle();
        assertNotNull(find(screen, "cell_selection_raft"));
        // Replaying the last selection-change message through the "Android" JavaScript interface
        // sends no new command, so the repeat is dropped.
        int commands = page.commands.size();
        ((WebMessageHandler) Shadows.shadowOf(screen.cloudFileFragment.webView).getJavascriptInterface("Android"))
                .onJsonWindowMessageResponse(last("selection-change"));
        idle();
        assertEquals(commands, page.commands.size());
        // Tapping into the selected cell replaces the selection raft with the keyboard.
        page.tapCell("c2");
        idle();
        assertNull(find(screen, "cell_selection_raft"));
        assertNotNull(find(screen, "keyboard_pair_view"));
    }

    // ---- helpers ----

    private WolframCloudKeyboardPairView keyboard() {
        // Null while the keyboard pair is not shown, for example while the template list replaces
        // it.
        return (WolframCloudKeyboardPairView) find(screen, "keyboard_pair_view");
    }

    private void type(int... codes) {
        // Letters, digits and space are all typed on the lower keyboard.
        for (int code : codes) press(keyboard().lowerKeyboard, code);
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        // Each child of the strip is cast to TextView.
        for (int i = 0; i < group.getChildCount(); i++) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** Taps an item of the list dialog with this tag. */
    private void choose(String tag, int position) {
        // The row view is built from the adapter and clicked with its position also used as the
        // item id, as a list click would be.
        ListView list = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(R.id.list_dialog_frag);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The user allows the permission the app asked for. */
    private void grant(int requestCode, String permission) {
        // The permission is granted in the shadow application first, so a later permission check
        // passes. The result callback is then called directly.
        Shadows.shadowOf(screen.getApplication()).grantPermissions(permission);
        screen.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
    }

    private static byte[] png() throws IOException {
        // A 40 by 30 RGB image encoded as PNG bytes.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The last message the page sent that contains this text. */
    private String last(String text) {
        // Scans from the newest message back and throws an AssertionError when no message matches.
        for (int i = page.sent.size() - 1; i >= 0; i--) if (page.sent.get(i).contains(text)) return page.sent.get(i);
        throw new AssertionError("the page sent nothing with " + text);
    }

    /** The page's reply to the request with this rid, as the app reads it. */
    private NotebookMessageResponse parse(String rid) throws Exception {
        // Matches only messages that begin with {"rid":"<rid>", so the rid has to be the first
        // member.
        return JsonUtil.parseMessageResponse(last("{\"rid\":\"" + rid + "\""));
    }

    private static void idle() {
        // Runs the main looper's tasks due within the next 500 ms.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the key with this code on a keyboard view, as a finger does. */
    private static void press(SwipeKeyboardView view, int code) {
        for (CustomKeyboard.Key key : view.keyboard.allKeys) {
            if (key.codes[0] == code) {
                // The touch lands at the middle of the key, shifted by the view's padding; DOWN at
                // time 0 and UP at 20 ms make a tap.
                float x = view.getPaddingLeft() + key.left + key.width / 2f, y = view.getPaddingTop() + key.top + key.height / 2f;
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        // A missing key fails with its code in hex.
        fail("no key " + Integer.toHexString(code));
    }

    /** Signs in and taps the rows of the path in the file browser (folders, then the file). */
    private void open(String... path) throws Exception {
        // Signs in anew on each call, then taps the names in order.
        browser = signIn(launch(), EMAIL, PASSWORD);
        for (String name : path) tap(name);
    }

    /** Taps a row of the file browser; a file opens on the notebook screen, with its page. */
    private void tap(String name) throws Exception {
        RecyclerView list = (RecyclerView) find(browser, "cloud_content_recycler_view");
        View[] row = {null};
        // The row is polled, which also lets row() scroll the list between tries.
        waitUntil(() -> (row[0] = row(list, name)) != null);
        row[0].performClick();
        idle();
        // Only a file screen updates screen and page; a folder tap leaves them as they were.
        Activity next = follow(browser);
        if (next instanceof WolframCloudFileWebViewActivity) {
            screen = (WolframCloudFileWebViewActivity) next;
            // Waits until NotebookPage has attached to the new screen's WebView.
            waitUntil(() -> (page = NotebookPage.of(screen.cloudFileFragment.webView)) != null);
            idle();
        }
    }

    /** The row with this name, scrolling the list on as a user does while it is not in sight. */
    private static View row(RecyclerView list, String name) {
        // Only rows currently bound to views are checked, by their name label.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.cloudfile_name_view);
            if (label != null && label.getText().toString().equals(name)) return list.getChildAt(i);
        }
        // Scrolls by half the list's height and returns null, so the next poll sees rows further
        // down.
        list.scrollBy(0, list.getHeight() / 2);
        return null;
    }
}
