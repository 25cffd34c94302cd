/*
 * Shows the user's profile and subscription from a GET of "profile", and refreshes them silently
 * every 20 seconds while the screen is visible. load(true) first swaps the body for a spinner and
 * shows the full error card on failure. load(false) keeps the current content and only shows a
 * toast on error. onResume and onPause add and remove the refresh runnable, so only one chain of
 * refreshes runs, and none while the screen is paused. Logout calls api.logout and then opens the
 * login screen in a cleared task, whether or not the call succeeded.
 */
package tn.bassira.nativeapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public final class ProfileActivity extends BaseActivity {
    private LinearLayout content;
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * After each run it posts itself again, so one post keeps it going until removeCallbacks is
     * called.
     */
    private final Runnable refreshSubscription = new Runnable() {
        @Override public void run() {
            load(false);
            refreshHandler.postDelayed(this, 20000L);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = NativeScreen.content(this, "ملفي", "بياناتي واشتراكي");
        load();
    }

    private void load() {
        load(true);
    }

    private void load(boolean showLoader) {
        if (showLoader) NativeScreen.loading(this, content);
        api.get("profile", new ApiClient.Callback() {
            // Either object may be missing from the response. render() shows empty text for the
            // missing parts.
            @Override public void success(JSONObject response) { render(response.optJSONObject("profile"), response.optJSONObject("subscription")); }
            @Override public void error(String message, int status) {
                // Only the loud mode replaces the screen with an error card. Background and manual
                // refreshes leave the current content and just show a toast.
                if (showLoader) NativeScreen.error(ProfileActivity.this, content, message, () -> load());
                else Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void render(JSONObject profile, JSONObject subscription) {
        // Each successful load, including the silent 20-second ones, rebuilds the whole body from
        // scratch.
        content.removeAllViews();
        LinearLayout card = Ui.card(this, Color.WHITE);
        TextView avatar = Ui.text(this, "👦", 42, Color.WHITE, false);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(Ui.gradient(Ui.BLUE, Ui.PURPLE, 28, this));
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 92));
        avatarParams.gravity = Gravity.CENTER;
        card.addView(avatar, avatarParams);
        TextView name = Ui.text(this, profile == null ? "" : profile.optString("name"), 23, Ui.INK, true);
        name.setGravity(Gravity.CENTER);
        Ui.add(card, name, 15, 3);
        TextView level = Ui.text(this, profile == null ? "" : profile.optString("classroom"), 14, Ui.BLUE, true);
        level.setGravity(Gravity.CENTER);
        card.addView(level);
        TextView email = Ui.text(this, profile == null ? "" : profile.optString("email"), 13, Ui.MUTED, false);
        email.setGravity(Gravity.CENTER);
        Ui.add(card, email, 5, 0);
        Ui.add(content, card, 0, 14);

        LinearLayout subCard = Ui.card(this, Color.WHITE);
        subCard.addView(Ui.text(this, "اشتراكي", 20, Ui.INK, true));
        String status = subscription == null ? "" : subscription.optString("status");
        JSONObject current = subscription == null ? null : subscription.optJSONObject("current");
        // Only the exact value "active" gives the green label. Any other value, including an empty
        // one, shows an orange "status:" label followed by the raw value.
        Ui.add(subCard, Ui.text(this, "active".equals(status) ? "نشط" : "حالة الاشتراك: " + status, 16, "active".equals(status) ? Ui.GREEN : Ui.ORANGE, true), 10, 4);
        if (current != null) {
            Ui.add(subCard, Ui.text(this, current.optString("plan_name"), 17, Ui.BLUE, true), 8, 4);
            subCard.addView(Ui.text(this, "تاريخ البداية:  " + current.optString("start_date"), 14, Ui.INK, true));
            Ui.add(subCard, Ui.text(this, "تاريخ النهاية:  " + current.optString("end_date"), 14, Ui.INK, true), 5, 2);
            // Defaults to -1 when the field is missing, which hides the line; a value of 0 still
            // shows.
            int remainingDays = current.optInt("remaining_days", -1);
            if (remainingDays >= 0) {
                subCard.addView(Ui.text(this, "متبقي " + remainingDays + " يوم", 13, Ui.GREEN, true));
            }
            String paymentMethod = current.optString("payment_method");
            if (!paymentMethod.isEmpty()) Ui.add(subCard, Ui.text(this, "طريقة الدفع:  " + paymentMethod, 13, Ui.MUTED, false), 5, 0);
        }
        Button renew = Ui.primaryButton(this, "💳  الاشتراكات والتجديد");
        renew.setOnClickListener(v -> Ui.open(this, SubscriptionsActivity.class));
        Ui.add(subCard, renew, 12, 0);
        Button refresh = Ui.primaryButton(this, "↻  تحديث الاشتراك");
        // The manual refresh uses silent mode and does not move the 20-second timer.
        refresh.setOnClickListener(v -> load(false));
        Ui.add(subCard, refresh, 8, 0);
        Ui.add(content, subCard, 0, 18);

        Button logout = Ui.primaryButton(this, "تسجيل الخروج");
        logout.setBackground(Ui.shape(Color.rgb(239, 68, 68), 16, this));
        logout.setOnClickListener(v -> api.logout(new ApiClient.Callback() {
            @Override public void success(JSONObject response) { openLogin(); }
            // The login screen opens even when logout fails, after the error toast.
            @Override public void error(String message, int status) { Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show(); openLogin(); }
        }));
        content.addView(logout);
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task removes every activity in it, so pressing back from the login screen
        // cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override protected void onResume() {
        super.onResume();
        // Removing the callback before posting stops repeated resumes from stacking refresh
        // chains. The first refresh comes 20 seconds after each resume.
        refreshHandler.removeCallbacks(refreshSubscription);
        refreshHandler.postDelayed(refreshSubscription, 20000L);
    }

    @Override protected void onPause() {
        // Stops the refresh chain while the screen is not visible. onResume starts it again.
        refreshHandler.removeCallbacks(refreshSubscription);
        super.onPause();
    }
}
