/*
 * Loads the user's subscription and the available offers from the "subscriptions" endpoint, then
 * rebuilds the screen as three cards: the current plan, an activation or renewal form, and the
 * history. The form's spinners, summary text and proof label are created on every render, and
 * updateForm reads them to rebuild the payment choices and the period and price preview. The
 * payment proof is picked through the system document picker, and its URI, name and MIME type are
 * kept in fields. submitRequest reads those fields together with the spinner positions, uploads
 * the file as base64, and reloads the screen when the request succeeds.
 */
package tn.bassira.nativeapp;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subscription screen: current plan, activation/renewal request with payment proof upload, and history.
 */
public final class SubscriptionsActivity extends BaseActivity {
    /**
     * Request code that lets onActivityResult tell the proof picker's result apart from any other
     * result.
     */
    private static final int PICK_PROOF = 611;
    /**
     * Month counts in the same order as the duration spinner's labels, so a spinner position
     * indexes straight into this array.
     */
    private final int[] months = {1, 3, 6, 9, 12};
    private LinearLayout content;
    private JSONObject subscription;
    /**
     * Starts as an empty array, and load swaps in an empty array when the response has none, so
     * the loops and length checks here never see null.
     */
    private JSONArray offers = new JSONArray();
    private Spinner offerSpinner;
    private Spinner durationSpinner;
    private Spinner paymentSpinner;
    private TextView periodSummary;
    private TextView proofLabel;
    private Button submitButton;
    /**
     * Set only by onActivityResult after the size check passes, and cleared after a successful
     * submit; submitRequest refuses to send while it is null.
     */
    private Uri proofUri;
    private String proofName = "";
    private String proofMime = "";
    /**
     * Holds the payment codes in the same order as the payment spinner's labels; it stays empty
     * when only the placeholder label is shown.
     */
    private final List<String> paymentCodes = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = NativeScreen.content(this, "اشتراكاتي", "الخطط، التجديد وسجل الدفع");
        load(true);
    }

    /**
     * With showLoading false, as the refresh button uses it, the old content stays visible until
     * the response arrives and render replaces it; a failure always offers a retry that shows the
     * loader.
     */
    private void load(boolean showLoading) {
        if (showLoading) NativeScreen.loading(this, content);
        api.get("subscriptions", new ApiClient.Callback() {
            @Override public void success(JSONObject response) {
                subscription = response.optJSONObject("subscription");
                offers = response.optJSONArray("offers");
                if (offers == null) offers = new JSONArray();
                render();
            }
            @Override public void error(String message, int code) {
                NativeScreen.error(SubscriptionsActivity.this, content, message, () -> load(true));
            }
        });
    }

    /**
     * Clears the container first so that repeated loads replace the cards instead of stacking
     * them; renderRenewal must run before any updateForm or submit, because it creates the
     * spinners those methods read.
     */
    private void render() {
        content.removeAllViews();
        renderCurrent();
        renderRenewal();
        renderHistory();
    }

    private void renderCurrent() {
        LinearLayout card = Ui.card(this, Color.WHITE);
        card.setBackground(Ui.gradient(Color.rgb(239,246,255), Color.rgb(245,243,255), 20, this));
        card.addView(Ui.text(this, "💳  اشتراكي الحالي", 20, Ui.INK, true));
        String status = subscription == null ? "" : subscription.optString("status");
        // Only "active" and "pending_activation" get their own colors here; any other status,
        // including an empty one when there is no subscription, is shown in red.
        int statusColor = "active".equals(status) ? Ui.GREEN : "pending_activation".equals(status) ? Ui.ORANGE : Color.rgb(220,38,38);
        Ui.add(card, Ui.text(this, statusLabel(status), 16, statusColor, true), 10, 6);
        JSONObject current = subscription == null ? null : subscription.optJSONObject("current");
        if (current == null) {
            card.addView(Ui.text(this, "لا يوجد اشتراك مسجل حالياً.", 14, Ui.MUTED, false));
        } else {
            // Falls back to plan_name when the record has no offer_name.
            card.addView(Ui.text(this, current.optString("offer_name", current.optString("plan_name")), 18, Ui.BLUE, true));
            Ui.add(card, Ui.text(this, "تاريخ البداية:  " + current.optString("start_date", "—"), 14, Ui.INK, true), 8, 2);
            card.addView(Ui.text(this, "تاريخ النهاية:  " + current.optString("end_date", "—"), 14, Ui.INK, true));
            // The remaining-days line is shown only when the key is present, so a record without
            // it shows no countdown instead of showing 0.
            if (current.has("remaining_days")) Ui.add(card, Ui.text(this, "متبقي " + current.optInt("remaining_days") + " يوم", 14, Ui.GREEN, true), 6, 0);
            String proofStatus = current.optString("proof_status");
            if (!proofStatus.isEmpty()) {
                Ui.add(card, Ui.text(this, "وصل الدفع: " + proofLabel(proofStatus), 13, Ui.ORANGE, true), 6, 0);
            }
        }
        Button refresh = Ui.primaryButton(this, "↻  تحديث من الإدارة");
        refresh.setOnClickListener(v -> load(false));
        Ui.add(card, refresh, 14, 0);
        Ui.add(content, card, 0, 16);
    }

    private void renderRenewal() {
        LinearLayout card = Ui.card(this, Color.WHITE);
        card.addView(Ui.text(this, "✨  طلب تفعيل أو تجديد", 20, Ui.INK, true));
        Ui.add(card, Ui.text(this, "اختر الباقة والمدة، ثم أرفق وصل الدفع. يصل الطلب مباشرة إلى الإدارة.", 13, Ui.MUTED, false), 5, 12);

        offerSpinner = spinner();
        List<String> offerLabels = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.optJSONObject(i);
            if (offer != null) {
                // Each label is the Arabic name, followed by " - " and the English name when that
                // one is not empty.
                offerLabels.add(offer.optString("name_ar") + (offer.optString("name_en").isEmpty() ? "" : " - " + offer.optString("name_en")));
            }
        }
        // With no offers the spinner holds one placeholder label, so selectedOffer then gets null
        // at position 0 and the submit button below stays disabled.
        setSpinnerItems(offerSpinner, offerLabels.isEmpty() ? list("لا توجد باقات متاحة") : offerLabels);
        addField(card, "اختر الباقة", offerSpinner);

        durationSpinner = spinner();
        setSpinnerItems(durationSpinner, list("1 شهر", "3 أشهر", "6 أشهر", "9 أشهر", "12 شهراً"));
        addField(card, "مدة الاشتراك", durationSpinner);

        paymentSpinner = spinner();
        // Left without items here; updateForm fills it from the selected offer's payment flags.
        addField(card, "طريقة الدفع", paymentSpinner);

        periodSummary = Ui.text(this, "", 14, Ui.BLUE, true);
        periodSummary.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,10));
        periodSummary.setBackground(Ui.shape(Color.rgb(239,246,255), 14, this));
        Ui.add(card, periodSummary, 10, 10);

        Button proof = Ui.primaryButton(this, "🧾  اختيار وصل الدفع");
        proof.setBackground(Ui.gradient(Ui.ORANGE, Color.rgb(234,88,12), 16, this));
        proof.setOnClickListener(v -> chooseProof());
        card.addView(proof);
        proofLabel = Ui.text(this, "لم يتم اختيار ملف", 13, Ui.MUTED, false);
        Ui.add(card, proofLabel, 6, 8);

        submitButton = Ui.primaryButton(this, "إرسال الطلب إلى الإدارة");
        submitButton.setOnClickListener(v -> submitRequest());
        submitButton.setEnabled(offers.length() > 0);
        Ui.add(card, submitButton, 8, 0);

        // The same listener serves both the offer and duration spinners, so changing either one
        // recomputes the payment methods and the summary.
        AdapterView.OnItemSelectedListener updater = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateForm();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        };
        offerSpinner.setOnItemSelectedListener(updater);
        durationSpinner.setOnItemSelectedListener(updater);
        // Called once directly so the summary and payment list are filled before the user touches
        // either spinner.
        updateForm();
        Ui.add(content, card, 0, 16);
    }

    private void renderHistory() {
        LinearLayout card = Ui.card(this, Color.WHITE);
        JSONArray history = subscription == null ? null : subscription.optJSONArray("history");
        int total = history == null ? 0 : history.length();
        card.addView(Ui.text(this, "🕘  سجل الاشتراكات (" + total + ")", 20, Ui.INK, true));
        if (total == 0) {
            Ui.add(card, Ui.text(this, "لا توجد عمليات سابقة.", 14, Ui.MUTED, false), 10, 0);
        } else {
            for (int i = 0; i < total; i++) {
                JSONObject item = history.optJSONObject(i);
                if (item == null) continue;
                // Background colors alternate by array index, so a skipped non-object entry still
                // shifts the pattern.
                LinearLayout row = Ui.card(this, i % 2 == 0 ? Color.rgb(248,250,252) : Color.rgb(245,243,255));
                row.addView(Ui.text(this, item.optString("offer_name", item.optString("plan_name")), 16, Ui.INK, true));
                row.addView(Ui.text(this, statusLabel(item.optString("status")), 13, statusColor(item.optString("status")), true));
                // Start and end dates are joined by an arrow, and either one shows a dash when
                // missing.
                row.addView(Ui.text(this, item.optString("start_date", "—") + "  ←  " + item.optString("end_date", "—"), 13, Ui.MUTED, false));
                String proofStatus = item.optString("proof_status");
                if (!proofStatus.isEmpty()) row.addView(Ui.text(this, "وصل الدفع: " + proofLabel(proofStatus), 12, Ui.ORANGE, true));
                Ui.add(card, row, 10, 0);
            }
        }
        Ui.add(content, card, 0, 20);
    }

    private Spinner spinner() {
        Spinner spinner = new Spinner(this);
        spinner.setBackground(Ui.shape(Color.rgb(241,245,249), 13, this));
        spinner.setPadding(Ui.dp(this,10), 0, Ui.dp(this,10), 0);
        return spinner;
    }

    private void addField(LinearLayout parent, String label, View field) {
        Ui.add(parent, Ui.text(this, label, 13, Ui.INK, true), 8, 4);
        parent.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,52)));
    }

    private void setSpinnerItems(Spinner spinner, List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private List<String> list(String... values) {
        ArrayList<String> result = new ArrayList<>();
        Collections.addAll(result, values);
        return result;
    }

    /**
     * Uses the spinner position as the index into offers; a missing spinner falls back to 0, and
     * optJSONObject gives null for an empty array or an out-of-range index.
     */
    private JSONObject selectedOffer() {
        int index = offerSpinner == null ? 0 : offerSpinner.getSelectedItemPosition();
        return offers.optJSONObject(index);
    }

    /**
     * Rebuilds the payment choices from the offer's three boolean flags, always in the order D17,
     * bank and postal, keeping codes and labels aligned.
     */
    private void updateForm() {
        JSONObject offer = selectedOffer();
        paymentCodes.clear();
        List<String> paymentLabels = new ArrayList<>();
        if (offer != null && offer.optBoolean("payment_d17_enabled")) { paymentCodes.add("d17"); paymentLabels.add("D17"); }
        if (offer != null && offer.optBoolean("payment_bank_enabled")) { paymentCodes.add("bank"); paymentLabels.add("تحويل بنكي"); }
        if (offer != null && offer.optBoolean("payment_postal_enabled")) { paymentCodes.add("postal"); paymentLabels.add("تحويل بريدي"); }
        // The placeholder has no matching code, so paymentCodes stays empty and submitRequest
        // rejects the form.
        if (paymentLabels.isEmpty()) paymentLabels.add("لا توجد طريقة متاحة");
        setSpinnerItems(paymentSpinner, paymentLabels);

        // Math.max guards against the spinner's -1 position when nothing is selected, falling back
        // to the first entry, one month.
        int months = this.months[Math.max(0, durationSpinner.getSelectedItemPosition())];
        Calendar start = Calendar.getInstance();
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, months);
        // The end date is inclusive: a one-month period that starts on the 10th ends on the 9th of
        // the following month.
        end.add(Calendar.DATE, -1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Price is per offer period; scale it to the chosen number of months.
        double amount = (offer == null ? 0.0 : offer.optDouble("price", 0)) * months;
        // Converts the offer's duration_days into whole months using 30.4375 days a month. For 90
        // days, 90 / 30.4375 ≈ 2.96 rounds to 3, so a price of 30 over six months gives 30 × 6 / 3
        // = 60.000. Both Math.max calls keep the divisor at least 1, even for 0 days.
        double base = Math.max(1, Math.round(Math.max(1, offer == null ? 30 : offer.optInt("duration_days", 30)) / 30.4375));
        amount = amount / base;
        // A positive amount can only come from a non-null offer, so reading the currency here
        // cannot hit a null; a zero or missing price shows a note that the administration confirms
        // the amount.
        String amountText = amount > 0 ? String.format(Locale.US, "%.3f %s", amount, offer.optString("currency", "د.ت")) : "يؤكد المبلغ من الإدارة";
        periodSummary.setText("البداية: " + format.format(start.getTime()) + "\nالنهاية: " + format.format(end.getTime()) + "\nالمبلغ: " + amountText);
    }

    private void chooseProof() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png", "image/webp", "application/pdf"});
        startActivityForResult(intent, PICK_PROOF);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PROOF || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Name and size come from the provider's OpenableColumns; any failure in the query is
        // ignored and leaves the defaults, name "payment-proof" and size -1, meaning unknown.
        String type = getContentResolver().getType(uri);
        String name = "payment-proof";
        long size = -1;
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                if (nameIndex >= 0) name = cursor.getString(nameIndex);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
            }
        } catch (Exception ignored) { }
        // Files over 8 MiB are rejected here only when the provider reports a size; readProof
        // enforces the same limit again while reading, which covers an unknown size.
        if (size > 8 * 1024 * 1024) {
            Toast.makeText(this, "حجم الوصل يتجاوز 8 MB", Toast.LENGTH_LONG).show();
            return;
        }
        proofUri = uri;
        proofName = name == null ? "payment-proof" : name;
        proofMime = type == null ? "" : type;
        String lower = proofName.toLowerCase(Locale.US);
        // When the resolver gives no type, it is guessed from the file extension; any other
        // extension leaves proofMime empty.
        if (proofMime.isEmpty()) {
            if (lower.endsWith(".pdf")) proofMime = "application/pdf";
            else if (lower.endsWith(".png")) proofMime = "image/png";
            else if (lower.endsWith(".webp")) proofMime = "image/webp";
            else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) proofMime = "image/jpeg";
        }
        // After a recreation the result can come before the form is drawn; the proof is kept.
        if (proofLabel == null) return;
        // The size is shown in whole KB with a minimum of 1, so 500 bytes shows "1 KB"; an unknown
        // or zero size shows the name only.
        proofLabel.setText("✓ " + proofName + (size > 0 ? "  (" + Math.max(1, size / 1024) + " KB)" : ""));
        proofLabel.setTextColor(Ui.GREEN);
    }

    private void submitRequest() {
        JSONObject offer = selectedOffer();
        // Checks the selected offer and paymentCodes, so choosing the placeholder offer or having
        // no payment method both stop here.
        if (offer == null || paymentCodes.isEmpty()) {
            Toast.makeText(this, "اختر باقة وطريقة دفع.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (proofUri == null) {
            Toast.makeText(this, "أرفق وصل الدفع أولاً.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The offer id and both spinner positions are read on the UI thread before the worker
        // thread starts, so the thread only touches values that were already captured.
        int offerId = offer.optInt("id");
        int duration = months[Math.max(0, durationSpinner.getSelectedItemPosition())];
        String paymentType = paymentCodes.get(Math.max(0, paymentSpinner.getSelectedItemPosition()));
        // Disabling the button prevents a second submit while one is running; every failure path
        // below enables it again.
        submitButton.setEnabled(false);
        submitButton.setText("جاري الإرسال...");
        new Thread(() -> {
            try {
                // File reading and base64 encoding run off the main thread, while api.post is
                // called back on the UI thread through runOnUiThread.
                byte[] proof = readProof(proofUri);
                // An empty file, which includes a stream that could not be opened, is treated as a
                // failure and ends in the "could not read" message.
                if (proof.length == 0 || proof.length > 8 * 1024 * 1024) throw new IllegalStateException("size");
                JSONObject payload = new JSONObject();
                payload.put("offer_id", offerId);
                payload.put("duration_months", duration);
                payload.put("payment_type", paymentType);
                payload.put("proof_name", proofName);
                payload.put("proof_mime", proofMime);
                payload.put("proof_base64", Base64.encodeToString(proof, Base64.NO_WRAP));
                runOnUiThread(() -> api.post("subscription_request", payload, new ApiClient.Callback() {
                    @Override public void success(JSONObject response) {
                        Toast.makeText(SubscriptionsActivity.this, response.optString("message"), Toast.LENGTH_LONG).show();
                        // Clearing the URI means a new proof must be picked before another
                        // request; load then rebuilds the form with its button enabled again.
                        proofUri = null;
                        load(true);
                    }
                    @Override public void error(String message, int code) {
                        submitButton.setEnabled(true);
                        submitButton.setText("إرسال الطلب إلى الإدارة");
                        Toast.makeText(SubscriptionsActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    submitButton.setEnabled(true);
                    submitButton.setText("إرسال الطلب إلى الإدارة");
                    Toast.makeText(this, "تعذر قراءة ملف الوصل.", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Copies the stream in 32 KiB chunks and keeps a running total, throwing as soon as it passes
     * 8 MiB, so at most one chunk beyond the limit is read. A null stream gives an empty array.
     */
    private byte[] readProof(Uri uri) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) return new byte[0];
            byte[] buffer = new byte[32 * 1024];
            int count;
            int total = 0;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > 8 * 1024 * 1024) throw new IllegalStateException("size");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Unknown statuses are shown as their raw code, and an empty status gives an empty label.
     */
    private String statusLabel(String status) {
        if ("active".equals(status)) return "نشط الآن";
        if ("pending_activation".equals(status)) return "في انتظار تفعيل الإدارة";
        if ("scheduled".equals(status)) return "مبرمج - سيبدأ قريباً";
        if ("expired".equals(status)) return "منتهي - يحتاج إلى تجديد";
        if ("no_history".equals(status)) return "لا يوجد اشتراك";
        return status;
    }

    /**
     * Unlike the inline color in renderCurrent, "scheduled" is shown in orange here as well; every
     * other status is red.
     */
    private int statusColor(String status) {
        if ("active".equals(status)) return Ui.GREEN;
        if ("pending_activation".equals(status) || "scheduled".equals(status)) return Ui.ORANGE;
        return Color.rgb(220,38,38);
    }

    /**
     * Maps the proof review state to a label and returns any unknown state unchanged.
     */
    private String proofLabel(String status) {
        if ("pending_review".equals(status)) return "قيد المراجعة";
        if ("approved".equals(status)) return "تم التحقق";
        if ("rejected".equals(status)) return "مرفوض";
        return status;
    }
}
