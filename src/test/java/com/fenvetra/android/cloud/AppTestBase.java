package com.fenvetra.android.cloud;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import host.AppHost;
import standin.CloudStandIn;

import static org.junit.Assert.assertTrue;

/** Starts the stand-in server for each test and drives the app the way its host does (host.AppHost). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    public static final String EMAIL = "alex.morgan@mail.example";
    public static final String PASSWORD = "cloud-pass-1";

    protected CloudStandIn server;

    @Before
    public void startServer() {
        server = CloudStandIn.start(Paths.get("stubs/server/data"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The launcher from the manifest, and the activities it starts: the sign-in screen. */
    protected Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return AppHost.follow(AppHost.start(launch));
    }

    /** Types the credentials into the sign-in screen, presses the button, and returns the next screen. */
    protected Activity signIn(Activity login, String email, String password) throws Exception {
        AppHost.type(login, "cloud_login_email_view", email);
        AppHost.type(login, "cloud_login_password_view", password);
        AppHost.find(login, "cloud_login_button").performClick();
        Activity[] next = {login};
        waitUntil(() -> (next[0] = follow(login)) != login);
        AppHost.settle(500);
        return next[0];
    }

    protected static Activity follow(Activity activity) {
        try {
            return AppHost.follow(activity);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static View find(Activity activity, String idName) {
        return AppHost.find(activity, idName);
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 600 && !(met = condition.getAsBoolean()); i++) {
            AppHost.settle(50);
        }
        assertTrue("condition not met in time", met);
    }
}
