/*
 * Drives the app from its launcher entry under Robolectric. It resolves the manifest's launcher
 * activity, starts it, and then follows up to five screens in turn. For each screen it waits until
 * that activity finishes or 15 seconds pass, prints the class name, the title and the visible text
 * of its view tree, and starts the activity Robolectric recorded as started next. The walk ends
 * early once no further start is recorded.
 */
package com.zalbeVio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

/**
 * Starts the app as a tap on its launcher icon does: the backend stand-in, then the launcher
 * activity of the manifest, following each screen it opens, and prints what each screen shows.
 * Run: mvn -q test -Dtest=LaunchApp
 */
public class LaunchApp extends AppTest {

    @Test
    public void launch() throws Exception {
        // Limiting the query to the app's own package makes found.get(0) one of its launcher
        // activities. An empty result would throw here.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application().getPackageName());
        List<ResolveInfo> found = application().getPackageManager().queryIntentActivities(launcher, 0);
        // Naming the class makes the launch intent explicit, so it reaches that exact activity.
        launcher.setClassName(application(), found.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        Activity activity = start(first, launcher);
        for (int screen = 0; screen < 5; screen++) {
            final Activity current = activity;
            long end = System.currentTimeMillis() + 15000;
            // The 15-second deadline bounds the wait on screens that never finish by themselves,
            // so each screen costs at most that long.
            waitFor(() -> current.isFinishing() || System.currentTimeMillis() > end);
            System.out.println("== " + current.getClass().getSimpleName() + ": " + current.getTitle());
            print(current.getWindow().getDecorView(), "  ");
            // This is the next start Robolectric recorded. A null means nothing new was opened,
            // and the loop stops.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) break;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = start(type, next);
        }
    }

    private static void print(View view, String indent) {
        // Hidden views return before the recursion, so nothing inside an invisible or gone group
        // is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is itself a TextView, so it must be tested first to print as [hint: text].
        // Empty plain labels are skipped, and children keep the parent's indent, so the output is
        // flat.
        if (view instanceof EditText) {
            System.out.println(indent + "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
