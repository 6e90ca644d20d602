package com.zalbeVio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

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

    /** Where the app caches the signed-in user's profile. */
    protected static final String PROFILE = "https://www.app-service.example/api/v2/users/me";

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = new BackendServer(0, Files.createTempDirectory("backend").toFile());
        }
        System.setProperty("zalbevio.server", backend.url());
        shadowOf(application()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO");
        // The device's storage: mounted, with room to spare, its public folders (DCIM) and the
        // app's folder inside it as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // Each test has its own storage folders; FileProvider keeps the first ones it saw.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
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

    /** A gallery that a paid account owns: made by test code only. */
    protected static Store.Gallery newGallery(Store.User owner, String name, String tier) {
        Store.Gallery gallery = new Store.Gallery(String.valueOf(backend.store.nextId++), name, owner.id, tier);
        backend.store.galleries.add(gallery);
        return gallery;
    }

    protected static final String SAMPLE = new File("src/main/assets/samples/sample.mp4").getAbsolutePath();

    /** Uploads a video (the sample by default) to a gallery as the signed-in user. */
    protected static void upload(android.content.Context context, String galleryId, String title, String hashTags) throws Exception {
        upload(context, galleryId, new File(SAMPLE), title, hashTags);
    }

    protected static void upload(android.content.Context context, String galleryId, File video, String title, String hashTags) throws Exception {
        final boolean[] done = {false};
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.add("title", title);
        params.add("hash_tags", hashTags);
        com.zalbeVio.http.ZalbeVioAPI.uploadToGallery(context, galleryId, video.getAbsolutePath(), params, new com.zalbeVio.http.ZalbeVioAPI.OnResultListener() {
            public void onSuccess(int statusCode, byte[] responseBody) { }
            public void onFailure(int statusCode, byte[] responseBody, Throwable e) { throw new AssertionError(e); }
            public void onFinish() { done[0] = true; }
        });
        waitFor(() -> done[0]);
    }

    /** Fetches the profile again, as Home does on its start. */
    protected static void refreshProfile(Activity activity) throws Exception {
        final boolean[] done = {false};
        com.zalbeVio.http.ZalbeVioAPI.getUserProfile(activity, new com.zalbeVio.http.ZalbeVioAPI.OnResultListener() {
            public void onSuccess(int statusCode, byte[] responseBody) { }
            public void onFailure(int statusCode, byte[] responseBody, Throwable e) { }
            public void onFinish() { done[0] = true; }
        });
        waitFor(() -> done[0]);
    }

    /** Puts the ffmpeg program where the app runs it, as Splash does. */
    protected static void installFfmpeg() throws Exception {
        final boolean[] loaded = {false};
        com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(application()).loadBinary(
                new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() {
                    public void onSuccess() { loaded[0] = true; }
                });
        waitFor(() -> loaded[0]);
    }

    /** A played outside server's answer. */
    protected static void respond(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The first frame of a video, as the device's media framework gives it. */
    protected static android.graphics.Bitmap firstFrame(String video) {
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        retriever.setDataSource(video);
        return retriever.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST);
    }

    /** Plays a camera or a microphone: makes a photo or a recording with ffmpeg. */
    protected static File make(File file, String... lavfiInputAndOptions) throws Exception {
        String[] args = new String[lavfiInputAndOptions.length + 5];
        args[0] = "-y";
        args[1] = "-f";
        args[2] = "lavfi";
        args[3] = "-i";
        System.arraycopy(lavfiInputAndOptions, 0, args, 4, lavfiInputAndOptions.length);
        args[args.length - 1] = file.getAbsolutePath();
        MediaFramework.run(args);
        assertTrue(file + " not made", file.length() > 0);
        return file;
    }

    protected static String preference(String key) {
        return SharedPreferencesHelper.getStringPreference(key);
    }

    protected static File filesDir() {
        return application().getFilesDir();
    }
}
