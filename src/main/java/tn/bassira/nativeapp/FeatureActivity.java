/*
 * Shows one content section as a list of cards, and each card's tap opens a screen chosen by the
 * section id. onCreate reads the intent extras, fills in defaults, builds the content container
 * and calls load. load shows a loading state and fetches items. Every successful response goes
 * through render, which rebuilds all cards, and every failure goes through showError, whose retry
 * calls load again. onPause and onResume share the refreshOnResume flag, so the list reloads each
 * time the user comes back, but not on the first resume after creation.
 */
package tn.bassira.nativeapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeatureActivity extends BaseActivity {
    /**
     * Forced to an empty string when the extra is missing, so the request path and the id
     * comparisons never see null.
     */
    private String featureId;
    private String title;
    private String subtitle;
    private LinearLayout content;
    /**
     * Starts false, so the onResume that follows onCreate does not repeat the load onCreate
     * already started.
     */
    private boolean refreshOnResume;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        featureId=getIntent().getStringExtra("feature_id"); title=getIntent().getStringExtra("title"); subtitle=getIntent().getStringExtra("subtitle");
        if(featureId==null)featureId=""; if(title==null||title.isEmpty())title="بصيرة"; if(subtitle==null)subtitle="";
        content=NativeScreen.content(this,title,subtitle); load();
    }
    @Override protected void onPause() { refreshOnResume=true; super.onPause(); }
    @Override protected void onResume() {
        super.onResume();
        if (refreshOnResume) { refreshOnResume=false; load(); }
    }

    private void load() {
        NativeScreen.loading(this,content);
        // The games section reads the "games" array from its own endpoint, and every other id
        // reads "items", so both can feed the same render.
        if("games".equals(featureId)) {
            api.getPath("educational_games.php?mode=list",new ApiClient.Callback(){
                @Override public void success(JSONObject data) { render(data.optJSONArray("games")); }
                @Override public void error(String message,int status) { showError(message); }
            });
        } else api.get("feature&id="+featureId,new ApiClient.Callback(){
            @Override public void success(JSONObject data) { render(data.optJSONArray("items")); }
            @Override public void error(String message,int status) { showError(message); }
        });
    }

    private void render(JSONArray items) {
        content.removeAllViews();
        // A null or empty array shows one centred message instead of cards and stops there.
        if(items==null||items.length()==0){TextView empty=Ui.text(this,"لا يوجد محتوى منشور لقسمك في هذا القسم حالياً.",16,Ui.MUTED,true);empty.setGravity(Gravity.CENTER);Ui.add(content,empty,55,0);return;}
        for(int i=0;i<items.length();i++){
            // Non-object entries are skipped, but i still sets the spacing and animation delay, so
            // a skipped first entry leaves the first shown card with an 11 margin.
            JSONObject item=items.optJSONObject(i); if(item==null)continue;
            LinearLayout card=Ui.card(this,Color.WHITE);
            card.addView(Ui.text(this,item.optString("icon",menuIcon(featureId))+"  "+item.optString("title",title),19,Ui.INK,true));
            // Subject, teacher and trimester are joined, skipping blank ones, and the line is
            // shown only if any remain.
            String meta=join(item.optString("subject"),item.optString("teacher"),item.optString("trimester"));
            if(!meta.isEmpty())Ui.add(card,Ui.text(this,meta,12,Ui.BLUE,true),6,7);
            // The text falls back from summary to description to instructions and is capped at
            // five lines.
            String summary=item.optString("summary",item.optString("description",item.optString("instructions"))); if(!summary.isEmpty()){TextView body=Ui.text(this,summary,14,Ui.MUTED,false);body.setMaxLines(5);card.addView(body);}
            final String url=item.optString("video_url");
            // The tap action is picked from featureId first, and the video player is used only for
            // other ids with a non-empty video_url. Otherwise the card gets no click listener. For
            // quizzes, a missing id passes 0.
            if("ai_exercises".equals(featureId)){Ui.add(card,Ui.text(this,"✨  افتح التمرين الذكي",14,Ui.BLUE,true),10,0);card.setOnClickListener(v->{Intent exercise=new Intent(this,AiExerciseActivity.class);exercise.putExtra("exercise_json",item.toString());startActivity(exercise);});}
            else if("speaking".equals(featureId)){Ui.add(card,Ui.text(this,"🎧  افتح الدرس الناطق",14,Ui.BLUE,true),10,0);card.setOnClickListener(v->{Intent speaking=new Intent(this,SpeakingLessonActivity.class);speaking.putExtra("lesson_json",item.toString());startActivity(speaking);});}
            else if("quizzes".equals(featureId)){Ui.add(card,Ui.text(this,"🧩  افتح التمرين",14,Ui.BLUE,true),10,0);int quizId=item.optInt("id");card.setOnClickListener(v->{Intent quiz=new Intent(this,QuizActivity.class);quiz.putExtra("quiz_id",quizId);startActivity(quiz);});}
            else if(!url.isEmpty()){Ui.add(card,Ui.text(this,"▶  مشاهدة",14,Ui.PURPLE,true),10,0);card.setOnClickListener(v->{Intent video=new Intent(this,VideoPlayerActivity.class);video.putExtra("title",item.optString("title",title));video.putExtra("url",url);startActivity(video);});}
            // The first card gets no top margin and later ones get 11. The entry delay grows 40 ms
            // per index, so i=2 starts after 80 ms.
            Ui.add(content,card,i==0?0:11,0);Ui.animateIn(card,i*40L);
        }
    }

    private void showError(String message) { NativeScreen.error(this,content,message,this::load); }
    /**
     * Values are trimmed and blanks are dropped, so ("Math", " ", "T1") gives "Math  •  T1".
     */
    private String join(String...values) { StringBuilder out=new StringBuilder(); for(String value:values)if(value!=null&&!value.trim().isEmpty()){if(out.length()>0)out.append("  •  ");out.append(value.trim());} return out.toString(); }
    /**
     * Unknown ids, including the empty default, get the book icon.
     */
    static String menuIcon(String id) { return "ai_exercises".equals(id)?"✨":"games".equals(id)?"🎮":"speaking".equals(id)?"🎙️":"quizzes".equals(id)?"🧩":"channels".equals(id)?"🎓":"smart_lessons".equals(id)?"🤖":"📘"; }
}
