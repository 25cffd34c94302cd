/*
 * Shows one course and turns each of its attachments into a button. If the launching intent
 * carries course_json that parses, that object is rendered straight away. Otherwise, or if parsing
 * throws, the course is fetched by id and the response's "course" object is rendered. A tap on an
 * attachment picks exactly one action, in this order: a speaking-lesson URL fetches that lesson
 * and opens SpeakingLessonActivity, then video, image, plain link, and finally
 * NativeScreen.openAttachment for anything else.
 */
package tn.bassira.nativeapp;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CourseDetailActivity extends BaseActivity {
    private LinearLayout content;
    private int courseId;
    @Override protected void onCreate(Bundle s) {
        // courseId falls back to 0 when the extra is absent. content is the container that every
        // load and render replaces.
        super.onCreate(s); courseId=getIntent().getIntExtra("course_id",0); content=NativeScreen.content(this,"تفاصيل الدرس","مرفقات الدرس");
        String saved=getIntent().getStringExtra("course_json");
        // The return skips the network fetch. A malformed JSON string throws, is ignored, and
        // falls through to load(), so bad saved data only costs one request.
        if(saved!=null&&!saved.trim().isEmpty()){try{render(new JSONObject(saved));return;}catch(Exception ignored){}}
        load();
    }
    /**
     * On error the retry action is load itself, so the loading state and the request repeat until
     * one succeeds.
     */
    private void load(){NativeScreen.loading(this,content);api.get("course&id="+courseId,new ApiClient.Callback(){public void success(JSONObject data){render(data.optJSONObject("course"));}public void error(String m,int c){NativeScreen.error(CourseDetailActivity.this,content,m,CourseDetailActivity.this::load);}});}
    /**
     * The container is cleared before the null check, so a response without a "course" object
     * leaves the screen empty rather than stuck on the loading view.
     */
    private void render(JSONObject c){content.removeAllViews();if(c==null)return;
        LinearLayout hero=Ui.card(this,Color.WHITE);TextView icon=Ui.text(this,"📖",42,Color.WHITE,false);icon.setGravity(Gravity.CENTER);icon.setBackground(Ui.gradient(Ui.BLUE,Ui.PURPLE,24,this));hero.addView(icon,new LinearLayout.LayoutParams(Ui.dp(this,82),Ui.dp(this,82)){{gravity=Gravity.CENTER;}});TextView title=Ui.text(this,c.optString("title"),25,Ui.INK,true);title.setGravity(Gravity.CENTER);Ui.add(hero,title,18,5);TextView meta=Ui.text(this,c.optString("subject")+" • "+c.optString("trimester"),13,Ui.BLUE,true);meta.setGravity(Gravity.CENTER);hero.addView(meta);Ui.add(content,hero,0,14);
        JSONArray attachments=c.optJSONArray("attachments");
        // All four flags are computed independently, but the click handler checks them in a fixed
        // priority, so a speaking-lesson URL ending in .mp4 still opens the lesson. Matching is
        // case-insensitive through toLowerCase, and an optional query is allowed:
        // ".../clip.MP4?t=3" counts as video. Image also checks the file name, while video checks
        // only URL and mime. A blank URL disables the button.
        if(attachments!=null&&attachments.length()>0){content.addView(Ui.text(this,"مرفقات الدرس",21,Ui.INK,true));for(int i=0;i<attachments.length();i++){JSONObject a=attachments.optJSONObject(i);if(a==null)continue;Button btn=Ui.primaryButton(this,"📎  "+a.optString("name","افتح المرفق"));String name=a.optString("name","attachment"),url=a.optString("url"),mime=a.optString("mime","application/octet-stream"),type=a.optString("type");boolean lesson=url.contains("speaking-lesson.php")&&url.contains("lesson_id=");boolean video=mime.toLowerCase().startsWith("video/")||type.equalsIgnoreCase("video")||url.contains("course-video-media.php")||url.toLowerCase().matches(".*\\.(mp4|webm|m3u8)(\\?.*)?$");boolean image=mime.toLowerCase().startsWith("image/")||type.equalsIgnoreCase("image")||name.toLowerCase().matches(".*\\.(jpg|jpeg|png|webp)$")||url.toLowerCase().matches(".*\\.(jpg|jpeg|png|webp)(\\?.*)?$");boolean link=type.equalsIgnoreCase("link");btn.setText((video?"▶  ":image?"\ud83d\uddbc\ufe0f  ":"📎  ")+name);btn.setEnabled(!url.trim().isEmpty());btn.setOnClickListener(v->{
                if(lesson)openSpeakingLesson(readQueryInt(url,"lesson_id"));
                else if(video){Intent player=new Intent(this,VideoPlayerActivity.class);player.putExtra("title",name);player.putExtra("url",url);startActivity(player);}
                else if(image){Intent viewer=new Intent(this,ImageViewerActivity.class);viewer.putExtra("title",name);viewer.putExtra("url",url);startActivity(viewer);}
                else if(link){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception ex){Toast.makeText(this,"تعذر فتح الرابط.",Toast.LENGTH_LONG).show();}}
                else NativeScreen.openAttachment(this,url,name,mime);
            });Ui.add(content,btn,10,0);}}
        else{LinearLayout empty=Ui.card(this,Color.rgb(248,250,252));TextView et=Ui.text(this,"لا توجد مرفقات لهذا الدرس.",14,Ui.MUTED,false);et.setGravity(Gravity.CENTER);empty.addView(et);Ui.add(content,empty,10,0);}    }
    /**
     * Returns 0 both when the key is missing (parseInt of null throws) and when the value is not
     * numeric. openSpeakingLesson treats 0 as unavailable.
     */
    private int readQueryInt(String url,String key){try{return Integer.parseInt(Uri.parse(url).getQueryParameter(key));}catch(Exception e){return 0;}}
    /**
     * The fetched lesson must carry the same id that was requested, otherwise the unavailable
     * message is shown instead of opening the screen. The lesson is handed over as a JSON string.
     */
    private void openSpeakingLesson(int lessonId){if(lessonId<=0){Toast.makeText(this,"الدرس الناطق غير متاح.",Toast.LENGTH_LONG).show();return;}Toast.makeText(this,"جاري فتح الدرس الناطق...",Toast.LENGTH_SHORT).show();api.get("speaking_lesson&id="+lessonId,new ApiClient.Callback(){public void success(JSONObject data){JSONObject l=data.optJSONObject("lesson");if(l==null||l.optInt("id")!=lessonId){Toast.makeText(CourseDetailActivity.this,"الدرس الناطق غير متاح لقسمك.",Toast.LENGTH_LONG).show();return;}Intent i=new Intent(CourseDetailActivity.this,SpeakingLessonActivity.class);i.putExtra("lesson_json",l.toString());startActivity(i);}public void error(String m,int c){Toast.makeText(CourseDetailActivity.this,m,Toast.LENGTH_LONG).show();}});}
}
