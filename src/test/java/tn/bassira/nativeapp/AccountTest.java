package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Pupil {
    private long profileRequests() {
        return server.requests.stream().filter(r -> r.contains("action=profile")).count();
    }

    @Test public void profileShowsDetailsRefreshesWhileShownAndLogsOut() throws Exception {
        signIn();
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup();
        ProfileActivity profile = controller.get();
        waitForText(profile, "أمين الطرابلسي");
        assertTrue(shows(profile, "السنة السادسة - أ"));
        assertTrue(shows(profile, "amine@bassira.tn"));
        assertTrue(shows(profile, "نشط"));
        assertTrue(shows(profile, "الباقة السنوية"));
        assertTrue(shows(profile, "تاريخ النهاية:  2029-08-31"));
        assertTrue(shows(profile, "متبقي " + (ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2029-08-31")) + 1) + " يوم"));
        assertTrue(shows(profile, "طريقة الدفع:  تحويل بريدي"));

        assertEquals(1, profileRequests());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> profileRequests() == 2);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals(2, profileRequests());
        controller.resume();

        tap(profile, "تسجيل الخروج");
        waitFor(profile::isFinishing);
        Intent login = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", new ApiClient(profile).sessionCookie());
    }

    private static void select(Activity screen, int spinner, int position) {
        all(screen, Spinner.class).get(spinner).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> payments(SubscriptionsActivity screen) {
        Spinner payment = all(screen, Spinner.class).get(2);
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < payment.getCount(); i++) out.add(String.valueOf(payment.getItemAtPosition(i)));
        return out;
    }

    @Test public void offersDurationsAndPaymentsGiveDatesAndAmount() throws Exception {
        signIn();
        SubscriptionsActivity screen = launch(SubscriptionsActivity.class, new Intent());
        waitForText(screen, "نشط الآن");
        assertTrue(shows(screen, "سجل الاشتراكات (2)"));
        assertEquals(List.of("D17"), payments(screen));
        assertTrue(shows(screen, "المبلغ: 20.000 د.ت"));
        select(screen, 0, 1);
        assertEquals(List.of("تحويل بنكي", "تحويل بريدي"), payments(screen));
        select(screen, 1, 2);
        LocalDate today = LocalDate.now();
        assertTrue(shows(screen, "البداية: " + today + "\nالنهاية: " + today.plusMonths(6).minusDays(1) + "\nالمبلغ: 75.000 د.ت"));
        select(screen, 0, 2);
        select(screen, 1, 0);
        assertEquals(List.of("D17", "تحويل بنكي", "تحويل بريدي"), payments(screen));
        assertTrue(shows(screen, "المبلغ: 15.000 د.ت"));
    }

    @Test public void requestNeedsAProofThenWaitsForTheOffice() throws Exception {
        signIn("sarra@bassira.tn", "sarra2026");
        SubscriptionsActivity screen = launch(SubscriptionsActivity.class, new Intent());
        waitForText(screen, "لا يوجد اشتراك");
        select(screen, 0, 2);
        tap(screen, "إرسال الطلب إلى الإدارة");
        assertEquals("أرفق وصل الدفع أولاً.", ShadowToast.getTextOfLatestToast());

        tap(screen, "🧾  اختيار وصل الدفع");
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File proof = new File(screen.getCacheDir(), "recu.png");
        Files.copy(new File("stubs/files/picture.png").toPath(), proof.toPath());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(BassiraFileProvider.uri(proof)));
        assertTrue(shows(screen, "✓ recu.png"));
        tap(screen, "إرسال الطلب إلى الإدارة");
        waitForText(screen, "في انتظار تفعيل الإدارة");
        assertEquals("تم إرسال طلبك، وهو في انتظار تفعيل الإدارة.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(screen, "سجل الاشتراكات (1)"));
        assertTrue(shows(screen, "وصل الدفع: قيد المراجعة"));
        assertTrue(shows(screen, "باقة الثلاثي"));

        ProfileActivity profile = launch(ProfileActivity.class, new Intent());
        waitForText(profile, "حالة الاشتراك: pending_activation");

        // Recreated while the picker was open, the screen takes the file before its form is drawn.
        ActivityController<SubscriptionsActivity> recreated = Robolectric.buildActivity(SubscriptionsActivity.class, new Intent()).create().start();
        ReflectionHelpers.callInstanceMethod(recreated.get(), "onActivityResult", ClassParameter.from(int.class, 611), ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().setData(BassiraFileProvider.uri(proof))));
        waitForText(recreated.resume().visible().get(), "في انتظار تفعيل الإدارة");
    }
}
