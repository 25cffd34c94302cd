package tn.bassira.nativeapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher. Without a session it hands over to the sign-in screen; otherwise it shows one
 * tile per section.
 */
public final class HomeActivity extends BaseActivity {
    /** Feature tiles: feature_id, title, subtitle, all read by FeatureActivity. */
    private static final String[][] FEATURES = {
        {"ai_exercises", "تماريني الذكية", "تمارين مع التصحيح والصور"},
        {"quizzes", "تمارين Quiz", "اختبر فهمك"},
        {"speaking", "دروسي الناطقة", "استمع وكرر بصوتك"},
        {"games", "ألعاب تعليمية", "تعلّم وأنت تلعب"},
        {"channels", "قنوات الأساتذة", "فيديوهات أساتذتك"},
        {"smart_lessons", "دروس ذكية", "دروس مبسطة بالذكاء الاصطناعي"}
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (api.sessionCookie().isEmpty()) {
            Ui.open(this, LoginActivity.class);
            finish();
            return;
        }
        LinearLayout content = NativeScreen.content(this, "بصيرة", "فضاء التلميذ");
        int i = 0;
        i = tile(content, i, "📰", "آخر الأخبار", new Intent(this, NewsActivity.class));
        i = tile(content, i, "📚", "دروسي", new Intent(this, CoursesActivity.class));
        i = tile(content, i, "📖", "ركن المطالعة", new Intent(this, BooksActivity.class));
        i = tile(content, i, "🎬", "الفيديوهات التعليمية", new Intent(this, VideosActivity.class));
        i = tile(content, i, "✍️", "أوراق تفاعلية ذكية", new Intent(this, SmartPdfExercisesActivity.class));
        for (String[] feature : FEATURES) {
            Intent intent = new Intent(this, FeatureActivity.class);
            intent.putExtra("feature_id", feature[0]);
            intent.putExtra("title", feature[1]);
            intent.putExtra("subtitle", feature[2]);
            i = tile(content, i, FeatureActivity.menuIcon(feature[0]), feature[1], intent);
        }
        tile(content, i, "👦", "ملفي", new Intent(this, ProfileActivity.class));
    }

    private int tile(LinearLayout content, int index, String icon, String title, Intent target) {
        LinearLayout card = Ui.card(this, Color.WHITE);
        LinearLayout row = Ui.row(this);
        TextView badge = Ui.text(this, icon, 28, Color.WHITE, false);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.gradient(Ui.BLUE, Ui.PURPLE, 16, this));
        row.addView(badge, new LinearLayout.LayoutParams(Ui.dp(this, 58), Ui.dp(this, 58)));
        TextView label = Ui.text(this, title, 19, Ui.INK, true);
        label.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(Ui.text(this, "❮", 22, Ui.BLUE, true));
        card.addView(row);
        card.setOnClickListener(v -> {
            startActivity(target);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });
        Ui.add(content, card, index == 0 ? 0 : 10, 0);
        Ui.animateIn(card, index * 35L);
        return index + 1;
    }
}
