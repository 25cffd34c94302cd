package tn.bassira.nativeapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tn.bassira.stubs.SchoolServer;

/** Test helper: a fresh replacement server per test, and a pupil's taps and reading. */
public abstract class Pupil {
    protected SchoolServer server;

    @Before public void startServer() throws Exception {
        server = SchoolServer.start(new File("stubs"), 0);
        System.setProperty("bassira.api", server.base());
    }

    @After public void stopServer() { server.stop(); }

    /** Signs in through the app's own client, as LoginActivity does. */
    protected void signIn(String email, String password) throws Exception {
        boolean[] done = {false};
        new ApiClient(RuntimeEnvironment.getApplication()).post("login", new JSONObject().put("email", email).put("password", password), new ApiClient.Callback() {
            @Override public void success(JSONObject response) { done[0] = true; }
            @Override public void error(String message, int status) { throw new AssertionError(message); }
        });
        waitFor(() -> done[0]);
    }

    protected void signIn() throws Exception { signIn("amine@bassira.tn", "amine2026"); }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Lets the clock run too (players, delays) until the condition holds, for at most ten seconds. */
    protected static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Opens the screen that the activity last started, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen was opened", next != null);
        assertTrue("opened " + next.getComponent(), next.getComponent().getClassName().equals(expected.getName()));
        return launch(expected, next);
    }

    /** What the screen shows; an empty field shows its hint in brackets. */
    protected static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (TextView text : all(activity, TextView.class)) out.add(text.length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : text.getText().toString());
        return out;
    }

    /** The shown views of the given type, in screen order. */
    protected static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return out;
    }

    protected static <T extends View> List<T> all(Activity activity, Class<T> type) { return all(activity.getWindow().getDecorView(), type); }

    /** The first shown image that holds a bitmap, or null. */
    protected static ImageView image(Activity activity) {
        for (ImageView view : all(activity, ImageView.class)) if (view.getDrawable() instanceof BitmapDrawable) return view;
        return null;
    }

    protected static boolean shows(Activity activity, String text) {
        for (String value : texts(activity)) if (value.contains(text)) return true;
        return false;
    }

    protected static void waitForText(Activity activity, String text) {
        waitFor(() -> shows(activity, text));
    }

    /** The shown view whose text is the given text, else the first that contains it. */
    protected static TextView find(Activity activity, String text) {
        List<TextView> views = all(activity, TextView.class);
        for (TextView view : views) if (view.getText().toString().equals(text)) return view;
        for (TextView view : views) if (view.getText().toString().contains(text)) return view;
        throw new AssertionError("not shown: " + text + " in " + texts(activity));
    }

    /** Fills the sign-in form and returns its message line. */
    protected static TextView typeSignIn(Activity login, String email, String password) {
        LinearLayout card = (LinearLayout) find(login, "دخول").getParent();
        ((EditText) card.getChildAt(1)).setText(email);
        ((EditText) card.getChildAt(2)).setText(password);
        return (TextView) card.getChildAt(3);
    }

    /** The text, or the card that holds it: what a tap on it reaches. */
    protected static View tappable(Activity activity, String text) {
        View view = find(activity, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        return view;
    }

    /** Taps the text, or the card that holds it. */
    protected static void tap(Activity activity, String text) {
        View view = tappable(activity, text);
        assertTrue(text + " is not enabled", view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
