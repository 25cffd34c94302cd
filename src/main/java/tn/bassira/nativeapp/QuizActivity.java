/*
 * Runs a quiz screen: it fetches one quiz by the id in the launching intent, shows its questions
 * one at a time, grades each answer when it is submitted, and ends on a percentage score. load
 * fills questions and totalPoints. renderQuestion rebuilds the view for questions[index] and
 * records that question's widget state in the fields. submitCurrent turns that state into an
 * answer string, checks it with isCorrect, advances index, and then renders the next question or
 * calls finishQuiz. The question's type and its options pick the input mode: matching spinners,
 * ordering spinners, single or multiple choice rows, or a free-text field.
 */
package tn.bassira.nativeapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuizActivity extends BaseActivity {
    private LinearLayout content;
    /**
     * Holds the quiz header from the response; it is read only for the title on the first question
     * and may be null.
     */
    private JSONObject quiz;
    private JSONArray questions = new JSONArray();
    /**
     * Position in questions of the question now on screen; submitCurrent advances it and the
     * restart button resets it to 0.
     */
    private int index;
    private int earnedPoints;
    /**
     * Sum of per-question points, computed once in load; restart keeps it because the questions
     * array is unchanged.
     */
    private int totalPoints;
    /**
     * Set only by selectChoice and cleared by every renderQuestion, so a choice made on one
     * question never carries into the next.
     */
    private String selectedAnswer = "";
    private String selectedOptionId = "";
    private EditText textAnswer;
    /**
     * One row per single or multiple choice option, each tagged with its bare label so the rows
     * can be redrawn with new markers.
     */
    private final List<TextView> choiceViews = new ArrayList<>();
    /**
     * Parallel to matchingChoices, one entry per matching row; the two lists grow together in
     * renderMatching.
     */
    private final List<String> matchingLabels = new ArrayList<>();
    private final List<Spinner> matchingChoices = new ArrayList<>();
    /**
     * Distinct match values in shuffled order; spinner position p (p ≥ 1) maps to index p - 1
     * here.
     */
    private final List<String> matchingAnswerValues = new ArrayList<>();
    /**
     * One spinner per rank, first to last, in screen order.
     */
    private final List<Spinner> orderingChoices = new ArrayList<>();
    private final List<String> orderingValues = new ArrayList<>();
    /**
     * Holds the untrimmed labels of the ticked options; multiAnswer emits them in options order,
     * not in the order they were tapped.
     */
    private final LinkedHashSet<String> multiSelected = new LinkedHashSet<>();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        content = NativeScreen.content(this, "تمارين Quiz", "اقرأ السؤال ثم اختر الإجابة");
        load();
    }

    private void load() {
        // Falls back to 0 when the intent carries no quiz_id.
        int quizId = getIntent().getIntExtra("quiz_id", 0);
        NativeScreen.loading(this, content);
        api.get("quiz&id=" + quizId, new ApiClient.Callback() {
            @Override public void success(JSONObject data) {
                quiz = data.optJSONObject("quiz");
                // A missing questions array becomes empty so that the length checks below and in
                // renderQuestion still work.
                questions = data.optJSONArray("questions");
                if (questions == null) questions = new JSONArray();
                // Counters are reset here so a retry after an error, or a reload, starts from the
                // first question with a fresh total.
                index = 0; earnedPoints = 0; totalPoints = 0;
                for (int i = 0; i < questions.length(); i++) {
                    JSONObject question = questions.optJSONObject(i);
                    // Each question is worth at least one point, so points of 0 or -3 count as 1;
                    // submitCurrent uses the same rule, which keeps earnedPoints no higher than
                    // totalPoints.
                    if (question != null) totalPoints += Math.max(1, question.optInt("points", 1));
                }
                if (questions.length() == 0) showEmpty(); else renderQuestion();
            }
            // The error view's retry action calls load again, which repeats the whole fetch.
            @Override public void error(String message, int status) { NativeScreen.error(QuizActivity.this, content, message, () -> load()); }
        });
    }

    private void renderQuestion() {
        // Every per-question list and selection is cleared before building, because the submit
        // path reads whichever of them the new question fills.
        content.removeAllViews();
        selectedAnswer = "";
        selectedOptionId = "";
        textAnswer = null;
        choiceViews.clear();
        matchingLabels.clear();
        matchingChoices.clear();
        matchingAnswerValues.clear();
        orderingChoices.clear();
        orderingValues.clear();
        multiSelected.clear();
        JSONObject question = questions.optJSONObject(index);
        // An entry that is not a JSON object ends the quiz at once, even if later entries hold
        // questions.
        if (question == null) { finishQuiz(); return; }
        TextView counter = Ui.text(this, "السؤال " + (index + 1) + " / " + questions.length(), 14, Ui.BLUE, true);
        counter.setGravity(Gravity.CENTER);
        Ui.add(content, counter, 0, 12);
        LinearLayout card = Ui.card(this, Color.WHITE);
        // The quiz title appears only above the first question.
        if (index == 0 && quiz != null) {
            TextView title = Ui.text(this, "🧩  " + quiz.optString("title"), 21, Ui.INK, true);
            title.setGravity(Gravity.CENTER);
            card.addView(title);
        }
        String instruction = question.optString("instruction");
        if (!instruction.isEmpty()) Ui.add(card, Ui.text(this, instruction, 14, Ui.MUTED, false), 12, 8);
        TextView questionText = Ui.text(this, question.optString("question"), 20, Ui.INK, true);
        questionText.setGravity(Gravity.RIGHT);
        // The 16 dp top margin applies only when the title sits above the question text.
        Ui.add(card, questionText, index == 0 ? 16 : 0, 14);
        String questionImageUrl = question.optString("question_image_url").trim();
        if (!questionImageUrl.isEmpty()) {
            // The cache file name comes from the question id, so each question's image is stored
            // under its own name.
            Ui.add(card, remoteImage(questionImageUrl, "quiz-question-" + question.optInt("id"), 210), 0, 12);
        }
        JSONArray options = question.optJSONArray("options");
        // Matching is tested before ordering, and both before multiple choice, so a type can
        // select only one mode; anything else with options is single choice.
        if (options != null && options.length() > 0) {
            if (isMatching(question)) renderMatching(card, options);
            else if (isOrdering(question)) renderOrdering(card, options);
            else {
                boolean multi = isMultiChoice(question);
                for (int i = 0; i < options.length(); i++) {
                    JSONObject option = options.optJSONObject(i);
                    if (option == null) continue;
                    // The prefix shows an empty box for multiple choice and an empty circle for
                    // single choice; the click handlers redraw it once a row is picked.
                    TextView choice = Ui.text(this, (multi ? "☐  " : "○  ") + option.optString("label"), 16, Ui.INK, true);
                    choice.setTextSize(16);
                    choice.setTextColor(Ui.INK);
                    choice.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    choice.setTextDirection(View.TEXT_DIRECTION_RTL);
                    choice.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    choice.setSingleLine(false);
                    choice.setMaxLines(8);
                    choice.setMinHeight(Ui.dp(this, 62));
                    choice.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
                    choice.setBackground(Ui.shape(0xfff1f5f9, 14, this));
                    String label = option.optString("label");
                    String optionId = option.optString("id");
                    // The tag keeps the bare label so selectChoice and toggleMultiChoice can
                    // rebuild the text with a new marker.
                    choice.setTag(label);
                    choice.setOnClickListener(v -> { if (multi) toggleMultiChoice(choice, label); else selectChoice(choice, label, optionId); });
                    choiceViews.add(choice);
                    String optionImageUrl = option.optString("image_url").trim();
                    // When image_url is blank, label_image_url is used as the option's picture
                    // instead.
                    if (optionImageUrl.isEmpty()) optionImageUrl = option.optString("label_image_url").trim();
                    if (!optionImageUrl.isEmpty()) {
                        ImageView image = remoteImage(optionImageUrl, "quiz-option-" + question.optInt("id") + "-" + i, 145);
                        // Tapping the image has the same effect as tapping the option text.
                        image.setOnClickListener(v -> { if (multi) toggleMultiChoice(choice, label); else selectChoice(choice, label, optionId); });
                        LinearLayout itemRow = Ui.row(this);
                        itemRow.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
                        itemRow.setBackground(Ui.shape(0xfff8fafc, 14, this));
                        itemRow.addView(image, new LinearLayout.LayoutParams(Ui.dp(this, 122), Ui.dp(this, 112)));
                        itemRow.addView(choice, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        Ui.add(card, itemRow, i == 0 ? 0 : 9, 0);
                    } else {
                        Ui.add(card, choice, i == 0 ? 0 : 9, 0);
                    }
                }
            }
        } else {
            // With no options the question takes free text; submitCurrent reads this field
            // whenever it is not null.
            textAnswer = new EditText(this); textAnswer.setHint("اكتب إجابتك هنا"); textAnswer.setTextDirection(View.TEXT_DIRECTION_RTL); textAnswer.setTextSize(16); textAnswer.setMinHeight(Ui.dp(this, 58)); textAnswer.setBackground(Ui.shape(0xfff1f5f9, 14, this)); textAnswer.setPadding(Ui.dp(this,14),0,Ui.dp(this,14),0); card.addView(textAnswer);
        }
        content.addView(card);
        // The last question's button says finish instead of next; both buttons submit the same
        // way.
        Button next = Ui.primaryButton(this, index + 1 == questions.length() ? "إنهاء التمرين" : "السؤال التالي  ←");
        next.setOnClickListener(v -> submitCurrent(question));
        Ui.add(content, next, 16, 0);
    }

    private boolean isMatching(JSONObject question) {
        // Types are trimmed and lowercased before comparison, so " Match " counts as matching.
        String type = question.optString("type").trim().toLowerCase();
        return type.equals("matching") || type.equals("match") || type.equals("relier") || type.equals("match_pairs") || type.equals("drag_drop");
    }

    private boolean isOrdering(JSONObject question) {
        String type = question.optString("type").trim().toLowerCase();
        return type.equals("ordering") || type.equals("reorder") || type.equals("order");
    }

    private boolean isMultiChoice(JSONObject question) {
        String type = question.optString("type").trim().toLowerCase();
        return type.equals("cross_multiple") || type.equals("multiple_choice_multi") || type.equals("multiple_select") || type.equals("checkbox");
    }

    /**
     * Builds the ordering mode: non-blank labels are shuffled so the start gives no hint of the
     * order, then one rank row is added per label, each with a spinner over a placeholder followed
     * by every label.
     */
    private void renderOrdering(LinearLayout card, JSONArray options) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            if (option == null || option.optString("label").trim().isEmpty()) continue;
            labels.add(option.optString("label").trim());
        }
        Collections.shuffle(labels);
        orderingValues.addAll(labels);
        TextView intro = Ui.text(this, "رتب العناصر من المرتبة الأولى إلى الأخيرة.", 14, Ui.BLUE, true);
        intro.setGravity(Gravity.CENTER);
        Ui.add(card, intro, 0, 10);
        List<String> choices = new ArrayList<>();
        choices.add("اختر العنصر…");
        choices.addAll(labels);
        for (int i = 0; i < labels.size(); i++) {
            LinearLayout row = Ui.row(this);
            row.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
            row.setBackground(Ui.shape(0xfff1f5f9, 14, this));
            TextView position = Ui.text(this, "المرتبة " + (i + 1), 14, Ui.BLUE, true);
            position.setGravity(Gravity.CENTER);
            row.addView(position, new LinearLayout.LayoutParams(0, Ui.dp(this, 56), .75f));
            Spinner spinner = quizSpinner(choices);
            row.addView(spinner, new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1.25f));
            orderingChoices.add(spinner);
            Ui.add(card, row, i == 0 ? 0 : 9, 0);
        }
    }

    /**
     * Builds a spinner over the given choices; position 0 is treated as the placeholder and drawn
     * in the muted colour.
     */
    private Spinner quizSpinner(List<String> choices) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, choices) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) {
                    TextView text = (TextView) view;
                    text.setTextSize(14);
                    text.setTextColor(position == 0 ? Ui.MUTED : Ui.INK);
                    text.setGravity(Gravity.CENTER);
                    text.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setMinimumHeight(Ui.dp(this, 54));
        spinner.setBackground(Ui.shape(Color.WHITE, 10, this));
        return spinner;
    }

    /**
     * Builds the matching mode. Only the first pair for each distinct trimmed match is kept, and
     * those pairs are shuffled. For example, matches A, B, A give answers A and B; if the shuffle
     * yields B, A, the spinner items are placeholder, B, A, and picking position 2 means A.
     */
    private void renderMatching(LinearLayout card, JSONArray options) {
        LinkedHashSet<String> answers = new LinkedHashSet<>();
        for (int i = 0; i < options.length(); i++) {
            JSONObject pair = options.optJSONObject(i);
            if (pair == null || pair.optString("match").trim().isEmpty()) continue;
            answers.add(pair.optString("match").trim());
        }
        List<JSONObject> shuffledPairs = new ArrayList<>();
        for (String answer : answers) {
            for (int i = 0; i < options.length(); i++) {
                JSONObject pair = options.optJSONObject(i);
                if (pair != null && answer.equals(pair.optString("match").trim())) { shuffledPairs.add(pair); break; }
            }
        }
        Collections.shuffle(shuffledPairs);
        List<String> choices = new ArrayList<>();
        choices.add("اختر الإجابة…");
        for (int i = 0; i < shuffledPairs.size(); i++) {
            JSONObject pair = shuffledPairs.get(i);
            String answerValue = pair.optString("match").trim();
            matchingAnswerValues.add(answerValue);
            // An answer with an image appears in the spinner as a numbered image label whose
            // number matches its row in the bank below.
            String answerLabel = pair.optString("match_image_url").trim().isEmpty() ? answerValue : "الصورة " + (i + 1);
            choices.add(answerLabel);
        }
        TextView intro = Ui.text(this, "اربط كل عنصر باختيار ما يناسبه من الجهة الأخرى.", 14, Ui.BLUE, true);
        intro.setGravity(Gravity.CENTER);
        Ui.add(card, intro, 2, 10);
        // The bank of answers is shown only when at least one answer has an image, so the numbered
        // image labels in the spinners can be matched to pictures.
        boolean foundImageAnswer = false;
        for (JSONObject pair : shuffledPairs) {
            if (!pair.optString("match_image_url").trim().isEmpty()) { foundImageAnswer = true; break; }
        }
        if (foundImageAnswer) {
            TextView bankTitle = Ui.text(this, "الصور والاختيارات المتاحة", 15, Ui.INK, true);
            bankTitle.setGravity(Gravity.CENTER);
            Ui.add(card, bankTitle, 2, 8);
            for (int i = 0; i < shuffledPairs.size(); i++) {
                JSONObject pair = shuffledPairs.get(i);
                LinearLayout answerRow = Ui.row(this);
                answerRow.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
                answerRow.setBackground(Ui.shape(0xffeff6ff, 12, this));
                String answerImageUrl = pair.optString("match_image_url").trim();
                if (!answerImageUrl.isEmpty()) {
                    ImageView answerImage = remoteImage(answerImageUrl, "quiz-match-bank-" + i, 92);
                    answerRow.addView(answerImage, new LinearLayout.LayoutParams(Ui.dp(this, 112), Ui.dp(this, 92)));
                }
                TextView answerText = Ui.text(this, answerImageUrl.isEmpty() ? pair.optString("match") : "الصورة " + (i + 1), 15, Ui.INK, true);
                answerText.setGravity(Gravity.CENTER); answerText.setPadding(Ui.dp(this,8),0,Ui.dp(this,8),0);
                answerRow.addView(answerText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Ui.add(card, answerRow, i == 0 ? 0 : 7, 0);
            }
            TextView mapHint = Ui.text(this, "اختر الصورة المناسبة لكل عنصر:", 14, Ui.BLUE, true);
            Ui.add(card, mapHint, 12, 4);
        }
        // Rows follow the original options, including pairs whose match is blank, so there can be
        // more rows than answer choices.
        for (int i = 0; i < options.length(); i++) {
            JSONObject pair = options.optJSONObject(i);
            if (pair == null) continue;
            String label = pair.optString("label").trim();
            LinearLayout row = Ui.row(this);
            row.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
            row.setBackground(Ui.shape(0xfff1f5f9, 14, this));
            LinearLayout leftBox = Ui.column(this);
            String imageUrl = pair.optString("label_image_url").trim();
            if (!imageUrl.isEmpty()) {
                ImageView image = remoteImage(imageUrl, "quiz-match-left-" + i, 92);
                leftBox.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 92)));
            }
            // A row shows its label text only when it has no label image.
            if (imageUrl.isEmpty()) {
                TextView left = Ui.text(this, label, 15, Ui.INK, true);
                left.setGravity(Gravity.CENTER); left.setSingleLine(false); left.setMaxLines(5); left.setPadding(Ui.dp(this,5),Ui.dp(this,8),Ui.dp(this,5),Ui.dp(this,8));
                leftBox.addView(left, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.addView(leftBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView arrow = Ui.text(this, "↔", 23, Ui.BLUE, true);
            arrow.setGravity(Gravity.CENTER);
            row.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(this, 38), ViewGroup.LayoutParams.WRAP_CONTENT));
            Spinner spinner = new Spinner(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, choices) {
                @Override public View getView(int pos, View cv, ViewGroup parent) {
                    View v = super.getView(pos, cv, parent);
                    if (v instanceof TextView) {
                        TextView t = (TextView)v; t.setTextSize(14); t.setTextColor(pos == 0 ? Ui.MUTED : Ui.INK); t.setGravity(Gravity.CENTER); t.setTextDirection(View.TEXT_DIRECTION_RTL);
                    }
                    return v;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter); spinner.setMinimumHeight(Ui.dp(this,54)); spinner.setPadding(Ui.dp(this,5),0,Ui.dp(this,5),0); spinner.setBackground(Ui.shape(Color.WHITE, 10, this));
            row.addView(spinner, new LinearLayout.LayoutParams(0, Ui.dp(this,56), 1.15f));
            // The label and its spinner are added together so that matchingAnswer can pair them by
            // index.
            matchingLabels.add(label); matchingChoices.add(spinner);
            Ui.add(card, row, i == 0 ? 0 : 9, 0);
        }
    }

    /**
     * Records the chosen label and option id, then redraws every row so that only the selected one
     * shows a filled circle and the highlight colour.
     */
    private void selectChoice(TextView selected, String answer, String id) { selectedAnswer = answer; selectedOptionId = id; for (TextView choice : choiceViews) { boolean on = choice == selected; choice.setText((on ? "●  " : "○  ") + choice.getTag()); choice.setTextColor(on ? Color.rgb(30,64,175) : Ui.INK); choice.setBackground(Ui.shape(on ? 0xffdbeafe : 0xfff1f5f9, 14, this)); } }

    /**
     * Flips the label's membership in the set, then redraws every row from its tag, so each row
     * that is still selected shows a ticked box.
     */
    private void toggleMultiChoice(TextView clicked, String label) { if (multiSelected.contains(label)) multiSelected.remove(label); else multiSelected.add(label); for (TextView choice : choiceViews) { String value = String.valueOf(choice.getTag()); boolean on = multiSelected.contains(value); choice.setText((on ? "☑  " : "☐  ") + value); choice.setTextColor(on ? Color.rgb(30,64,175) : Ui.INK); choice.setBackground(Ui.shape(on ? 0xffdbeafe : 0xfff1f5f9, 14, this)); } }

    private void submitCurrent(JSONObject question) {
        String submitted;
        // Uses the same precedence as renderQuestion to pick how the answer is read; the result is
        // empty when the answer is incomplete.
        if (isMatching(question)) submitted = matchingAnswer();
        else if (isOrdering(question)) submitted = orderingAnswer();
        else if (isMultiChoice(question)) submitted = multiAnswer(question.optJSONArray("options"));
        else submitted = textAnswer == null ? selectedAnswer : textAnswer.getText().toString().trim();
        // An empty answer shows a toast and leaves index unchanged, so the same question stays on
        // screen.
        if (submitted.isEmpty()) { Toast.makeText(this, isMatching(question) ? "أكمل جميع الروابط أولاً." : "اختر أو اكتب إجابة أولاً.", Toast.LENGTH_SHORT).show(); return; }
        // selectedOptionId is empty unless a single choice was made, which lets isCorrect also
        // accept the option id for that mode.
        if (isCorrect(question, submitted, selectedOptionId)) earnedPoints += Math.max(1, question.optInt("points", 1));
        index++;
        if (index >= questions.length()) finishQuiz(); else renderQuestion();
    }

    /**
     * Joins the chosen labels in rank order with " || ", for example "B || A || C"; any spinner
     * left on the placeholder, or a label picked twice, gives an empty answer.
     */
    private String orderingAnswer() {
        if (orderingChoices.isEmpty()) return "";
        StringBuilder answer = new StringBuilder();
        LinkedHashSet<String> used = new LinkedHashSet<>();
        for (Spinner spinner : orderingChoices) {
            if (spinner.getSelectedItemPosition() <= 0 || spinner.getSelectedItem() == null) return "";
            String value = spinner.getSelectedItem().toString();
            if (!used.add(value)) return "";
            if (answer.length() > 0) answer.append(" || ");
            answer.append(value);
        }
        return answer.toString();
    }

    /**
     * Emits the ticked labels, trimmed, in the order of options, for example "red || blue"; with
     * nothing ticked it returns an empty answer.
     */
    private String multiAnswer(JSONArray options) {
        if (multiSelected.isEmpty() || options == null) return "";
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            // Selections hold the label as shown; the answer takes it trimmed.
            String label = option == null ? "" : option.optString("label");
            if (multiSelected.contains(label)) {
                if (answer.length() > 0) answer.append(" || ");
                answer.append(label.trim());
            }
        }
        return answer.toString();
    }

    /**
     * Builds "label=>match" pairs joined with " || ", for example "cat=>meow || dog=>bark"; it
     * returns empty if any spinner is still on the placeholder.
     */
    private String matchingAnswer() {
        if (matchingLabels.isEmpty() || matchingLabels.size() != matchingChoices.size()) return "";
        StringBuilder answer = new StringBuilder();
        for (int i=0;i<matchingLabels.size();i++) {
            Spinner spinner = matchingChoices.get(i);
            if (spinner.getSelectedItemPosition() <= 0 || spinner.getSelectedItem() == null) return "";
            if (answer.length() > 0) answer.append(" || ");
            int matchIndex = spinner.getSelectedItemPosition() - 1;
            // Guards the mapping from spinner position to matchingAnswerValues.
            if (matchIndex < 0 || matchIndex >= matchingAnswerValues.size()) return "";
            answer.append(matchingLabels.get(i)).append("=>").append(matchingAnswerValues.get(matchIndex));
        }
        return answer.toString();
    }

    /**
     * Returns an ImageView at once and fills it when the download finishes; the URL stored in the
     * tag lets the callbacks skip the update when the activity is finishing or the tag no longer
     * equals this URL.
     */
    private ImageView remoteImage(String url, String fileName, int minHeightDp) {
        ImageView image = new ImageView(this);
        image.setTag(url);
        image.setContentDescription("صورة توضيحية للتمرين");
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setMinimumHeight(Ui.dp(this, minHeightDp));
        image.setBackground(Ui.shape(0xfff8fafc, 10, this));
        image.setPadding(Ui.dp(this,4), Ui.dp(this,4), Ui.dp(this,4), Ui.dp(this,4));
        api.download(this, url, fileName + ".img", new ApiClient.DownloadCallback() {
            @Override public void success(File file, String type) {
                if (isFinishing() || !url.equals(String.valueOf(image.getTag()))) return;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // A file that does not decode as a bitmap leaves the placeholder background as it
                // is.
                if (bitmap != null) image.setImageBitmap(bitmap);
            }
            @Override public void error(String message) {
                if (isFinishing() || !url.equals(String.valueOf(image.getTag()))) return;
                // A failed download tints the background and changes the accessibility text
                // instead of showing an image.
                image.setBackground(Ui.shape(0xfffef2f2, 10, QuizActivity.this));
                image.setContentDescription("تعذر تحميل صورة التمرين");
            }
        });
        return image;
    }

    /**
     * Compares the normalized answer, or the single-choice option id, with correct_answer, then
     * compares the answer alone with each acceptable_answers entry. A blank correct_answer skips
     * the first check. Because both sides are normalized, an answer typed with a plain alef
     * matches a key written with a hamza form.
     */
    private boolean isCorrect(JSONObject question, String answer, String optionId) {
        String correct = normalize(question.optString("correct_answer"));
        if (!correct.isEmpty() && (correct.equals(normalize(answer)) || correct.equals(normalize(optionId)))) return true;
        JSONArray accepted = question.optJSONArray("acceptable_answers");
        if (accepted != null) {
            for (int i = 0; i < accepted.length(); i++) if (normalize(accepted.optString(i)).equals(normalize(answer))) return true;
        }
        return false;
    }

    // Strips Arabic diacritics, collapses whitespace and unifies alef, teh marbuta and yeh forms.
    private String normalize(String value) { if (value == null) return ""; return value.trim().toLowerCase().replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]", "").replaceAll("\\s+", " ").replace("أ", "ا").replace("إ", "ا").replace("آ", "ا").replace("ة", "ه").replace("ى", "ي"); }

    /**
     * Rounds the score to a whole percent, so 2 of 3 gives 66.67, shown as 67; 50 or more gets the
     * success styling. Restart resets index and earnedPoints, keeps the loaded questions and
     * totalPoints, and renders again without a new fetch, which reshuffles the ordering and
     * matching items.
     */
    private void finishQuiz() { content.removeAllViews(); int percent = totalPoints == 0 ? 0 : Math.round(earnedPoints * 100f / totalPoints); LinearLayout result = Ui.card(this, percent >= 50 ? 0xffecfdf5 : 0xfffff7ed); TextView emoji = Ui.text(this, percent >= 50 ? "🎉" : "💪", 55, Ui.INK, false); emoji.setGravity(Gravity.CENTER); result.addView(emoji); TextView message = Ui.text(this, percent >= 50 ? "أحسنت!" : "حاول مرة أخرى", 24, Ui.INK, true); message.setGravity(Gravity.CENTER); Ui.add(result, message, 10, 8); TextView score = Ui.text(this, percent + "%  •  " + earnedPoints + " / " + totalPoints, 20, Ui.BLUE, true); score.setGravity(Gravity.CENTER); result.addView(score); content.addView(result); Button restart = Ui.primaryButton(this, "إعادة التمرين"); restart.setOnClickListener(v -> { index = 0; earnedPoints = 0; renderQuestion(); }); Ui.add(content, restart, 18, 0); }

    /**
     * Shown when the quiz loads with no questions; unlike the error view, it offers no retry.
     */
    private void showEmpty() { content.removeAllViews(); TextView text = Ui.text(this, "هذا التمرين منشور لكنه لا يحتوي على أسئلة بعد.", 16, Ui.MUTED, true); text.setGravity(Gravity.CENTER); Ui.add(content, text, 55, 0); }
}
