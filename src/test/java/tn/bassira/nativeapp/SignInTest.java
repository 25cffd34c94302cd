/*
 * Follows the launcher path. Without a session, HomeActivity finishes and opens LoginActivity,
 * which rejects empty and wrong credentials with messages and, on success, finishes into home.
 * Launching home again afterwards keeps it open, so the session outlives the login screen.
 */
package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Pupil {
    /**
     * Resolves the launcher Intent from the manifest, so home starts the way the system would
     * start it.
     */
    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("tn.bassira.nativeapp");
    }

    @Test public void launcherSignsInAndLandsOnHome() {
        HomeActivity first = launch(HomeActivity.class, launcher());
        // No signIn has run, so home finishes at once.
        assertTrue(first.isFinishing());
        LoginActivity login = follow(first, LoginActivity.class);

        typeSignIn(login, "", "");
        tap(login, "دخول");
        waitForText(login, "أدخل البريد الإلكتروني وكلمة المرور.");
        typeSignIn(login, "amine@bassira.tn", "wrong");
        tap(login, "دخول");
        waitForText(login, "البريد الإلكتروني أو كلمة المرور غير صحيحة.");
        // A failed sign-in keeps the login screen open.
        assertFalse(login.isFinishing());

        typeSignIn(login, "amine@bassira.tn", "amine2026");
        tap(login, "دخول");
        // Login finishes only after the server's reply is handled, so the test waits.
        waitFor(login::isFinishing);
        HomeActivity home = follow(login, HomeActivity.class);
        assertTrue(texts(home).toString(), shows(home, "آخر الأخبار"));

        HomeActivity again = launch(HomeActivity.class, launcher());
        assertFalse(again.isFinishing());
        assertTrue(shows(again, "ملفي"));
    }
}
