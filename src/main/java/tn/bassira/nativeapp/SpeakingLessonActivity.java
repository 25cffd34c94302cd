/*
 * Runs a speaking drill over a lesson's list of text items. For each item it shows the text,
 * fetches and plays a model recording, records the pupil, sends the take for transcription and
 * shows a score. Control loops from render through loadAudio and play, then ensureMicrophone,
 * startRecording, the silence monitor and stopAndEvaluate. A correct answer is praised through
 * text-to-speech, after which index moves on and the screen is rebuilt. The main-thread handler,
 * the recordingNow flag and the recorder and player fields are shared by all these steps, and a
 * scored take is uploaded a second time as a saved attempt before its local file is deleted.
 */
package tn.bassira.nativeapp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpeakingLessonActivity extends BaseActivity {
    private JSONObject lesson;
    private JSONArray items;
    /**
     * Zero-based position in items; every server call sends index + 1 as the item number.
     */
    private int index = 0;

    private LinearLayout content;
    private TextView status;
    private Button recordButton;

    private MediaRecorder recorder;
    private MediaPlayer player;
    private File recording;
    private TextToSpeech speech;
    private boolean speechReady;
    /**
     * Continuation run once by finishSpeech when the current utterance ends or fails; it is
     * cleared before running so a repeated callback does nothing.
     */
    private Runnable afterSpeech;

    /**
     * recordingNow keeps a second take from starting and makes stopping a no-op when nothing
     * records; the timestamps are wall-clock milliseconds read by the silence monitor.
     */
    private boolean recordingNow;
    private boolean voiceDetected;
    private long recordingStartedAt;
    private long lastVoiceAt;
    /**
     * Bound to the main looper so monitor ticks, delayed continuations and hopped speech callbacks
     * all touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Stops the recording after silence following speech, no speech at all, or the maximum duration.
    private final Runnable silenceMonitor = new Runnable() {
        @Override
        public void run() {
            if (!recordingNow || recorder == null) return;
            long now = System.currentTimeMillis();
            int amplitude = 0;
            // getMaxAmplitude reports the peak since the previous call, so each 250 ms tick judges
            // only the latest window; a failed read counts as silence.
            try { amplitude = recorder.getMaxAmplitude(); } catch (Exception ignored) {}
            if (amplitude > 1400) {
                voiceDetected = true;
                lastVoiceAt = now;
            }
            // Example: the pupil is loud until 5.0 s, so silence becomes true at the first tick
            // after 6.6 s; a pupil who never passes the threshold is stopped after 8 s, and any
            // take ends after 16 s.
            boolean silence = voiceDetected && now - lastVoiceAt > 1600;
            boolean noSpeech = !voiceDetected && now - recordingStartedAt > 8000;
            boolean tooLong = now - recordingStartedAt > 16000;
            if (silence || noSpeech || tooLong) {
                stopAndEvaluate();
            } else {
                handler.postDelayed(this, 250);
            }
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A missing or malformed extra falls back to an empty lesson, which shows the no-items
        // error instead of crashing.
        try { lesson = new JSONObject(getIntent().getStringExtra("lesson_json")); } catch (Exception e) { lesson = new JSONObject(); }
        items = lesson.optJSONArray("items");
        if (items == null) items = new JSONArray();

        initSpeech();
        content = NativeScreen.content(this, lesson.optString("title", "درسي الناطق"), "استمع، كرر بصوتك، ثم تقدم");
        render();
    }

    private void initSpeech() {
        // The init callback can arrive after the first render; until speechReady is true,
        // speakFeedback skips speaking and only waits.
        speech = new TextToSpeech(this, initStatus -> {
            speechReady = initStatus == TextToSpeech.SUCCESS;
            if (!speechReady) return;
            speech.setSpeechRate(0.90f);
            speech.setPitch(1.04f);
            speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) {}
                // Progress callbacks come from the speech engine's thread, so both paths hand over
                // to finishSpeech, which re-posts to the handler.
                @Override public void onDone(String utteranceId) { finishSpeech(); }
                @Override public void onError(String utteranceId) { finishSpeech(); }
            });
        });
    }

    private void finishSpeech() {
        handler.post(() -> {
            Runnable next = afterSpeech;
            afterSpeech = null;
            if (next != null) next.run();
        });
    }

    private void speakFeedback(String text, Runnable next) {
        String value = text == null ? "" : text.trim();
        // Without usable speech the continuation still runs after a pause: 300 ms for empty text,
        // 1400 ms otherwise so the pupil can read the status.
        if (value.isEmpty() || !speechReady || speech == null) {
            handler.postDelayed(next, value.isEmpty() ? 300 : 1400);
            return;
        }
        Locale locale = feedbackLocale(value);
        int result = speech.setLanguage(locale);
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            // Language not available: continue without speaking.
            handler.postDelayed(next, 1400);
            return;
        }
        // Stored before speak so a fast onDone already finds it; QUEUE_FLUSH drops any earlier
        // utterance, and an immediate ERROR return runs the continuation at once.
        afterSpeech = next;
        String utteranceId = "bassira-success-" + System.currentTimeMillis();
        if (speech.speak(value, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.ERROR) finishSpeech();
    }

    /**
     * Keywords in the lesson's subject and title decide first (English gives Locale.US, French
     * gives France), then Arabic letters in the expected text or in the feedback choose ar-TN, and
     * anything else falls back to French. Example: subject "Anglais" lowercases to "anglais" and
     * gives Locale.US whatever the text is.
     */
    private Locale feedbackLocale(String text) {
        JSONObject item = items.optJSONObject(index);
        String expected = item == null ? "" : item.optString("expected_text");
        String context = (lesson.optString("subject") + " " + lesson.optString("title")).toLowerCase(Locale.ROOT);
        if (context.contains("english") || context.contains("anglais") || context.contains("anglaise") || context.contains("الانقليزية") || context.contains("الإنجليزية")) return Locale.US;
        if (context.contains("français") || context.contains("french") || context.contains("الفرنسية")) return Locale.FRANCE;
        if (expected.matches(".*[\\u0600-\\u06FF].*")) return new Locale("ar", "TN");
        if (text.matches(".*[\\u0600-\\u06FF].*")) return new Locale("ar", "TN");
        return Locale.FRANCE;
    }

    /**
     * Takes server feedback first, then the item's feedback_text, then a default in the chosen
     * language, and appends a sentence that either closes the lesson or announces the next text
     * depending on lastItem.
     */
    private String successVoice(JSONObject result, boolean lastItem) {
        JSONObject item = items.optJSONObject(index);
        String feedback = result.optString("feedback").trim();
        if (feedback.isEmpty() && item != null) feedback = item.optString("feedback_text").trim();
        Locale locale = feedbackLocale(feedback);
        String language = locale.getLanguage();
        if (feedback.isEmpty()) {
            if ("fr".equals(language)) feedback = "Bravo !";
            else if ("en".equals(language)) feedback = "Well done!";
            else feedback = "أحسنت!";
        }
        if (lastItem) {
            return feedback + " " + ("fr".equals(language) ? "Tu as terminé la leçon." : "en".equals(language) ? "You have completed the lesson." : "لقد أكملت الدرس بنجاح.");
        }
        return feedback + " " + ("fr".equals(language) ? "On passe au texte suivant." : "en".equals(language) ? "Let's continue with the next text." : "نمر الآن إلى النص التالي.");
    }

    /**
     * Playback and any running take are stopped before the views are replaced, so the previous
     * item's player and monitor cannot update the new screen.
     */
    private void render() {
        stopAudio();
        releaseRecorder();
        content.removeAllViews();
        if (items.length() == 0) {
            NativeScreen.error(this, content, "لا توجد نصوص قراءة في هذا الدرس.", () -> finish());
            return;
        }
        JSONObject item = items.optJSONObject(index);
        // An index with no object here leaves the screen empty.
        if (item == null) return;

        TextView header = Ui.text(this, (index + 1) + " / " + items.length(), 14, Ui.BLUE, true);
        header.setGravity(Gravity.CENTER);
        content.addView(header);

        LinearLayout card = Ui.card(this, Color.WHITE);
        String prompt = item.optString("prompt_text");
        if (!prompt.isEmpty()) card.addView(Ui.text(this, prompt, 16, Ui.MUTED, true));
        TextView expected = Ui.text(this, item.optString("expected_text"), 28, Ui.INK, true);
        expected.setGravity(Gravity.CENTER);
        expected.setLineSpacing(10, 1.15f);
        Ui.add(card, expected, 18, 18);

        Button listen = Ui.primaryButton(this, "🔊  استمع إلى النموذج");
        // The button is passed in so it stays disabled while the metadata request is in flight.
        listen.setOnClickListener(v -> loadAudio(index + 1, listen));
        card.addView(listen);

        status = Ui.text(this, "استمع جيداً، ثم كرر بصوتك.", 16, Ui.PURPLE, true);
        status.setGravity(Gravity.CENTER);
        Ui.add(card, status, 14, 8);

        recordButton = Ui.primaryButton(this, "🎤  ابدأ التكرار بصوتك");
        recordButton.setOnClickListener(v -> {
            // One button both starts a take, after the permission check, and ends a running take
            // early for scoring.
            if (recordingNow) stopAndEvaluate();
            else ensureMicrophone();
        });
        card.addView(recordButton);
        Ui.add(content, card, 12, 12);

        LinearLayout nav = Ui.row(this);
        Button previous = Ui.primaryButton(this, "→  السابق");
        Button next = Ui.primaryButton(this, "التالي  ←");
        previous.setEnabled(index > 0);
        next.setEnabled(index + 1 < items.length());
        // Each button is enabled only when a neighbour exists, which keeps index within 0 to
        // length minus 1.
        previous.setOnClickListener(v -> { index--; render(); });
        next.setOnClickListener(v -> { index++; render(); });
        nav.addView(previous, new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1));
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1);
        nextParams.setMargins(Ui.dp(this, 8), 0, 0, 0);
        nav.addView(next, nextParams);
        content.addView(nav);
        // The model audio starts by itself 350 ms after each render, and its completion leads
        // straight into recording, so a pupil can work without tapping.
        listen.postDelayed(() -> loadAudio(index + 1, listen), 350);
    }

    private void loadAudio(int itemNumber, Button buttonToEnable) {
        buttonToEnable.setEnabled(false);
        api.getPath("speaking_lesson_audio.php?action=metadata&lesson_id=" + lesson.optInt("id") + "&item=" + itemNumber, new ApiClient.Callback() {
            @Override public void success(JSONObject response) {
                buttonToEnable.setEnabled(true);
                JSONObject audio = response.optJSONObject("teacher_audio");
                // A signed_url is preferred and a plain url is used otherwise; neither means no
                // playback and only a status message.
                String url = audio == null ? "" : audio.optString("signed_url", audio.optString("url"));
                if (url.isEmpty()) status.setText("الصوت غير متاح حالياً.");
                else play(url);
            }
            @Override public void error(String message, int statusCode) {
                buttonToEnable.setEnabled(true);
                status.setText(message);
            }
        });
    }

    private void play(String url) {
        stopAudio();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setUsage(AudioAttributes.USAGE_MEDIA).build());
            player.setDataSource(url);
            player.setOnPreparedListener(mp -> { status.setText("🔊  استمع..."); mp.start(); });
            player.setOnCompletionListener(mp -> {
                status.setText("🎤  الآن دورك: كرر ما سمعت.");
                // Recording starts automatically 450 ms after the model ends; if the pupil has
                // already started, startRecording ignores this call.
                handler.postDelayed(this::ensureMicrophone, 450);
            });
            // Returning true marks the error as handled, so the completion listener and its
            // automatic recording are not triggered.
            player.setOnErrorListener((mp, what, extra) -> { status.setText("تعذر تشغيل الصوت."); return true; });
            player.prepareAsync();
        } catch (Exception e) {
            status.setText("تعذر تشغيل الصوت.");
        }
    }

    private void ensureMicrophone() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 61 is the request code that onRequestPermissionsResult matches to resume recording.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 61);
        } else startRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because only one permission is requested.
        if (requestCode == 61 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startRecording();
        else if (requestCode == 61) Toast.makeText(this, "يجب السماح بالميكروفون.", Toast.LENGTH_LONG).show();
    }

    private void startRecording() {
        // A take already running (the pupil tapped just before the automatic start) goes on.
        if (recordingNow) return;
        // Model playback is stopped so the microphone does not pick it up.
        stopAudio();
        try {
            // Each take gets its own cache file named by the current time.
            recording = new File(getCacheDir(), "speaking-" + System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            // MediaRecorder needs this order of source, format, encoder, output, prepare and
            // start; any failure lands in the catch below.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(recording.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recordingNow = true;
            // lastVoiceAt starts at the start time and voiceDetected false selects the 8 s
            // no-speech rule until the first loud tick.
            recordingStartedAt = lastVoiceAt = System.currentTimeMillis();
            voiceDetected = false;
            status.setText("🔴  أنا أسمعك... اقرأ النص. سأتوقف تلقائياً عند الصمت.");
            recordButton.setText("⏹  إيقاف الاستماع");
            handler.postDelayed(silenceMonitor, 250);
        } catch (Exception e) {
            // Frees the partly configured recorder and clears recordingNow so a later tap can try
            // again.
            releaseRecorder();
            Toast.makeText(this, "تعذر بدء التسجيل.", Toast.LENGTH_LONG).show();
        }
    }

    private void stopAndEvaluate() {
        if (!recordingNow || recorder == null) return;
        handler.removeCallbacks(silenceMonitor);
        // stop throws when no usable audio was captured, for example on a very short take; that
        // take is dropped without any upload.
        try { recorder.stop(); } catch (Exception e) { releaseRecorder(); recordButton.setText("🎤  أعد المحاولة"); status.setText("لم أسمع صوتاً واضحاً."); return; }
        releaseRecorder();
        // Disabled until the answer arrives so no new take can start meanwhile.
        recordButton.setEnabled(false);
        recordButton.setText("⏳  جاري فهم صوتك...");
        status.setText("أحلل القراءة والنطق...");

        // The answer belongs to this item and this file, whatever is shown or recorded by the time
        // it comes.
        final int item = index;
        final File take = recording;
        Map<String, String> fields = new HashMap<>();
        fields.put("lesson_id", String.valueOf(lesson.optInt("id")));
        fields.put("item_number", String.valueOf(item + 1));
        api.uploadAudio("speaking_lesson_transcribe.php", take, fields, new ApiClient.Callback() {
            @Override public void success(JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                if (result == null) result = new JSONObject();
                boolean correct = result.optBoolean("correct");
                int score = result.optInt("score");
                // The recognized text is preferred, with the top-level transcript as fallback.
                String spoken = result.optString("recognized", response.optString("transcript"));
                // Uses the captured item rather than index, which may have changed while the
                // upload ran.
                boolean lastItem = item + 1 >= items.length();
                String feedback = correct ? successVoice(result, lastItem) : result.optString("feedback");
                status.setText((correct ? "✅  " : "💪  ") + feedback + "\nسمعت: " + spoken + "  •  " + score + "/100");
                // Attempts are saved whether the answer was right or wrong.
                saveAttempt(take, item + 1, spoken, score, correct);
                recordButton.setEnabled(true);
                recordButton.setText(correct ? "✅  أحسنت" : "🎤  أعد المحاولة");
                if (correct) {
                    // Stays disabled while the praise is spoken, so a new take cannot start before
                    // the screen advances.
                    recordButton.setEnabled(false);
                    speakFeedback(feedback, () -> {
                        // Example with three items: a correct answer on index 1 sets index 2 and
                        // re-renders; a correct answer on index 2 is the last item, so the button
                        // is re-enabled and the completion line is appended.
                        if (!lastItem) {
                            index = item + 1;
                            render();
                        } else {
                            recordButton.setEnabled(true);
                            status.append("\n🏆  أكملت الدرس بنجاح.");
                        }
                    });
                }
            }
            @Override public void error(String message, int statusCode) {
                recordButton.setEnabled(true);
                recordButton.setText("🎤  أعد المحاولة");
                status.setText(message);
                // A failed scoring upload deletes the take, so no attempt is saved for it.
                if (take != null) take.delete();
            }
        });
    }

    private void saveAttempt(File file, int itemNumber, String spoken, int score, boolean correct) {
        // Skips the upload when the take is missing or its file is already gone.
        if (file == null || !file.exists()) return;
        Map<String, String> fields = new HashMap<>();
        fields.put("lesson_id", String.valueOf(lesson.optInt("id")));
        fields.put("item_number", String.valueOf(itemNumber));
        fields.put("recognized_text", spoken);
        fields.put("score", String.valueOf(score));
        fields.put("is_correct", correct ? "1" : "0");
        api.uploadAudio("speaking_lesson_audio.php?action=upload_student", file, fields, new ApiClient.Callback() {
            // The local copy is deleted whether this upload succeeds or fails.
            @Override public void success(JSONObject response) { file.delete(); }
            @Override public void error(String message, int statusCode) { file.delete(); }
        });
    }

    private void stopAudio() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            // release runs even when stop threw, for example on a player that was never prepared.
            player.release();
            player = null;
        }
    }

    private void releaseRecorder() {
        // Clearing recordingNow here makes later monitor ticks and stopAndEvaluate calls return at
        // once.
        handler.removeCallbacks(silenceMonitor);
        recordingNow = false;
        if (recorder != null) {
            try { recorder.release(); } catch (Exception ignored) {}
            recorder = null;
        }
    }

    @Override protected void onDestroy() {
        // Drops pending autoplay, auto-record, monitor ticks and speech continuations so none of
        // them reach the destroyed screen, before the media objects and the speech engine are shut
        // down.
        handler.removeCallbacksAndMessages(null);
        stopAudio();
        releaseRecorder();
        if (speech != null) {
            speech.stop();
            speech.shutdown();
            speech = null;
        }
        super.onDestroy();
    }
}
