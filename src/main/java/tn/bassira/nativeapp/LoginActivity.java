package tn.bassira.nativeapp;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Sign-in screen. A successful sign-in opens the home and closes this screen; a refusal shows the
 * server's message and stays.
 */
public final class LoginActivity extends BaseActivity {
    private EditText email;
    private EditText password;
    private TextView message;
    private Button signIn;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = NativeScreen.content(this, "تسجيل الدخول", "مرحباً بك في بصيرة");
        LinearLayout card = Ui.card(this, Color.WHITE);
        TextView logo = Ui.text(this, "👁", 42, Color.WHITE, false);
        logo.setGravity(Gravity.CENTER);
        logo.setBackground(Ui.gradient(Ui.BLUE, Ui.PURPLE, 24, this));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 82));
        logoParams.gravity = Gravity.CENTER;
        card.addView(logo, logoParams);
        email = field("البريد الإلكتروني", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = field("كلمة المرور", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Ui.add(card, email, 18, 10);
        card.addView(password);
        message = Ui.text(this, "", 14, Color.rgb(220, 38, 38), true);
        message.setGravity(Gravity.CENTER);
        Ui.add(card, message, 10, 10);
        signIn = Ui.primaryButton(this, "دخول");
        signIn.setOnClickListener(v -> signIn());
        card.addView(signIn);
        Ui.add(content, card, 20, 0);
    }

    private EditText field(String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        field.setSingleLine(true);
        field.setTextDirection(View.TEXT_DIRECTION_RTL);
        field.setBackground(Ui.shape(Color.rgb(241, 245, 249), 14, this));
        field.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        field.setMinHeight(Ui.dp(this, 54));
        return field;
    }

    private void signIn() {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email.getText().toString().trim());
            body.put("password", password.getText().toString());
        } catch (Exception ignored) {}
        message.setText("");
        signIn.setEnabled(false);
        api.post("login", body, new ApiClient.Callback() {
            @Override public void success(JSONObject response) {
                Ui.open(LoginActivity.this, HomeActivity.class);
                finish();
            }
            @Override public void error(String text, int status) {
                signIn.setEnabled(true);
                message.setText(text);
            }
        });
    }
}
