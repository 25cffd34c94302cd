/*
 * Static helpers that build the right-to-left Android views the screens are made of: a shared
 * colour palette, dp conversion, rounded and gradient backgrounds, text, rows, columns, cards, a
 * primary button, margin parameters, an entrance animation and activity navigation with a fade.
 * The builders stack on one another: card starts from column and takes its background from shape,
 * primaryButton takes its background from gradient, and add wraps margins. Every dp size goes
 * through dp with a Context, so callers must pass one, but the class keeps no state of its own.
 */
package tn.bassira.nativeapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Ui {
    /**
     * Shared palette as packed ARGB ints; Color.rgb always sets alpha to fully opaque.
     */
    public static final int BLUE = Color.rgb(21, 94, 239);
    public static final int INK = Color.rgb(18, 42, 77);
    public static final int MUTED = Color.rgb(100, 116, 139);
    public static final int BG = Color.rgb(245, 248, 255);
    public static final int PURPLE = Color.rgb(109, 93, 251);
    public static final int GREEN = Color.rgb(22, 163, 74);
    public static final int ORANGE = Color.rgb(249, 115, 22);

    private Ui() {}

    /**
     * Multiplies by the screen density and rounds to the nearest pixel, e.g. 18 dp at density 2.75
     * is 49.5, which rounds to 50 px.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable shape(int fillColor, float radiusDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        // The radius is cast to int before scaling, so a fractional dp such as 14.5 is treated as
        // 14.
        drawable.setCornerRadius(dp(context, (int) radiusDp));
        return drawable;
    }

    public static GradientDrawable gradient(int start, int end, float radiusDp, Context context) {
        // With TL_BR the blend runs from start at the top-left corner to end at the bottom-right.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        drawable.setCornerRadius(dp(context, (int) radiusDp));
        return drawable;
    }

    public static TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // RTL text direction together with right gravity keeps labels aligned to the right edge
        // whatever the device locale.
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.RIGHT);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // RTL layout direction mirrors start/end padding and gravity for the children.
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return layout;
    }

    public static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // In a horizontal layout with RTL direction, the first child added sits at the right edge
        // and later ones follow leftwards.
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return layout;
    }

    public static LinearLayout card(Context context, int fillColor) {
        LinearLayout card = column(context);
        // 18 dp side padding, 16 dp top and bottom padding, and 18 dp corners; the elevation
        // shadow follows the rounded outline of this background.
        card.setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 16));
        card.setBackground(shape(fillColor, 18, context));
        card.setElevation(dp(context, 3));
        return card;
    }

    public static Button primaryButton(Context context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(17);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Keeps the label as given instead of letting the theme upper-case it.
        button.setAllCaps(false);
        button.setBackground(gradient(BLUE, PURPLE, 16, context));
        button.setMinHeight(dp(context, 54));
        return button;
    }

    public static LinearLayout.LayoutParams margins(int width, int height, Context context, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // Only top and bottom margins are set, in dp; left and right stay 0.
        params.setMargins(0, dp(context, top), 0, dp(context, bottom));
        return params;
    }

    public static void animateIn(View view, long delay) {
        // The view starts transparent and 18 dp lower, then fades in and slides up over 360 ms
        // once delay ms have passed; callers raise delay per item to stagger a list.
        view.setAlpha(0f);
        view.setTranslationY(dp(view.getContext(), 18));
        view.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(360).start();
    }

    public static void open(Activity activity, Class<?> target) {
        activity.startActivity(new Intent(activity, target));
        // Applies to the transition just started, so it must follow startActivity directly.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void add(ViewGroup parent, View child, int topDp, int bottomDp) {
        // Children are full width and as tall as their content, with only vertical spacing in dp.
        parent.addView(child, margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, parent.getContext(), topDp, bottomDp));
    }
}
