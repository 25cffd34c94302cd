package tn.bassira.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: launches the app as Android would, from the manifest's launcher intent,
 * against the replacement server, and prints what each screen shows. With -Dbassira.email and
 * -Dbassira.password it signs in; -Dbassira.tap="a|b" then taps those texts one after the other.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Pupil {
    @Test public void start() throws Exception {
        Activity screen = open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("tn.bassira.nativeapp"));
        String email = System.getProperty("bassira.email", "");
        if (screen instanceof LoginActivity && !email.isEmpty()) {
            TextView message = typeSignIn(screen, email, System.getProperty("bassira.password", ""));
            tap(screen, "دخول");
            Activity login = screen;
            waitFor(() -> login.isFinishing() || message.length() > 0);
            screen = next(screen);
        }
        for (String text : System.getProperty("bassira.tap", "").split("\\|")) {
            if (text.isEmpty()) continue;
            tap(screen, text);
            screen = next(screen);
        }
    }

    private Activity next(Activity screen) throws Exception {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? print(screen) : open(intent);
    }

    private Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        if (screen.isFinishing() && shadowOf(screen).peekNextStartedActivity() != null) return open(shadowOf(screen).getNextStartedActivity());
        // Content arrives from the server; a screen that keeps its spinner is printed after 5 s.
        long end = System.currentTimeMillis() + 5000;
        waitFor(() -> System.currentTimeMillis() > end || all(screen, ProgressBar.class).isEmpty());
        return print(screen);
    }

    private static Activity print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : texts(screen)) if (!text.trim().isEmpty()) System.out.println(text);
        return screen;
    }
}
