package com.zalbeVio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zalbeVio.helpers.SharedPreferencesHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

/**
 * Runs the app under Robolectric against the backend stand-in, started in-process on a free port
 * and pointed at by the app's one server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = new BackendServer(0, Files.createTempDirectory("backend").toFile());
        }
        System.setProperty("zalbevio.server", backend.url());
        shadowOf(application()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO");
        // This device has no Play services to bind: Facebook's advertising-id lookup finds none.
        shadowOf(application()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @AfterClass
    public static void stopBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    protected static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while requests and tasks run elsewhere. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(application(), activityClass));
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        return controller.setup().get();
    }

    /** The activity the given one started last, now started itself. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        return start(expected, intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no view " + id, view != null);
        view.performClick();
    }

    protected static Store.User newUser(String email, String password) {
        return backend.store.createUser(email, password, "Ann", "Lee");
    }

    /** Signs in through the sign-in screen, as a person does, and returns the Home it opens. */
    protected static Home signIn(String email, String password) throws Exception {
        final Registration registration = start(Registration.class);
        type(registration, R.id.reg_screen_signin_email, email);
        type(registration, R.id.reg_screen_signin_password, password);
        click(registration, R.id.reg_screen_signin_button);
        waitFor(() -> registration.isFinishing());
        return next(registration, Home.class);
    }

    protected static String preference(String key) {
        return SharedPreferencesHelper.getStringPreference(key);
    }

    protected static File filesDir() {
        return application().getFilesDir();
    }
}
