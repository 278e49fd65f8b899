// Host launcher: a stand-in for the Android device. It does the host's part only: starts the stand-in
// cloud server, lets Robolectric create the Application and the launcher activity named in the manifest,
// follows the activities the app starts, and prints what the screen shows. The app's own code creates
// all of its classes. Run (README): mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
// Optional: -Dhost.email=... -Dhost.password=... types them into the sign-in screen and presses Login.
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        CloudStandIn server = CloudStandIn.start(Paths.get("stubs/server/data"));
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = follow(start(launch));
            print(activity);
            String email = System.getProperty("host.email");
            if (email != null) {
                type(activity, "cloud_login_email_view", email);
                type(activity, "cloud_login_password_view", System.getProperty("host.password", ""));
                find(activity, "cloud_login_button").performClick();
                Activity signIn = activity;
                for (int i = 0; i < 100 && activity == signIn; i++) {
                    settle(100);
                    activity = follow(signIn);
                }
                settle(2000);
                print(activity);
            }
        } finally {
            server.stop();
        }
    }

    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        started = Robolectric.buildActivity(type, intent).setup();
        return started.get();
    }

    private static ActivityController<? extends Activity> started;

    /** The device is turned: the activity last started is made again from its saved state. Returns the new one. */
    public static Activity turn(Activity activity) {
        if (started == null || started.get() != activity) throw new IllegalArgumentException("not the activity last started");
        return started.recreate().get();
    }

    /** Starts the activities the app asked for, as the host would, and returns the one in front. */
    public static Activity follow(Activity activity) throws Exception {
        Intent next;
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            activity = start(next);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    public static void type(Activity activity, String idName, String text) {
        ((EditText) find(activity, idName)).setText(text);
    }

    public static void print(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
            if (title != null && title.length() > 0) System.out.println("title: " + title);
        }
        print(activity.getWindow().getDecorView(), "");
    }

    public static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null && ((Toolbar) view).getTitle().length() > 0) {
            System.out.println(indent + "toolbar " + id + ": " + ((Toolbar) view).getTitle());
        } else if (view instanceof TextView) {
            TextView t = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof Button ? "button" : "text";
            String text = t.getText().toString();
            if (text.isEmpty() && t.getHint() != null) text = "(" + t.getHint() + ")";
            if (!text.isEmpty() || view instanceof EditText) {
                System.out.println(indent + kind + " " + id + ": " + text + (view.isEnabled() ? "" : " [disabled]"));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
