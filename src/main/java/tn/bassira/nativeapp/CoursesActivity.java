/*
 * Browses the course list in three levels: categories, then the subjects inside one category, then
 * the courses of one subject. The whole list is fetched in one request, and every level filters
 * and counts that same array in memory. selectedCategory and selectedSubject record the current
 * level. load() re-renders the deepest level still selected, and the back key walks up one level
 * at a time. After the screen is paused and resumed, the list is fetched again, so returning from
 * a course refreshes counts and content.
 */
package tn.bassira.nativeapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoursesActivity extends BaseActivity {
    /**
     * Immutable description of one category tile: its id, icon, title and accent colour.
     */
    private static final class Category { final String id, icon, title; final int color;
        Category(String id,String icon,String title,int color){this.id=id;this.icon=icon;this.title=title;this.color=color;} }
    /**
     * The ids are compared with each course's course_kind. Array order is the display order, and
     * the first entry is the fallback used by category().
     */
    private static final Category[] CATEGORIES={
        new Category("lesson","📚","دروسي المسجّلة",Color.rgb(37,99,235)),
        new Category("assessment","🎯","تمارين وتقييمات",Color.rgb(20,184,166)),
        new Category("remedial","📖","تلخيص ومراجعة",Color.rgb(139,92,246)),
        new Category("exam","📝","امتحانات",Ui.ORANGE),
        new Category("sixth_exam","🏆","مناظرة السيزيام",Color.rgb(236,72,153))
    };
    /**
     * Subject cards take colours by list position, wrapping around after the six entries.
     */
    private static final int[] SUBJECT_COLORS={Color.rgb(37,99,235),Color.rgb(139,92,246),Ui.GREEN,Ui.ORANGE,Color.rgb(236,72,153),Color.rgb(6,182,212)};
    private LinearLayout content; private JSONArray courses=new JSONArray(); private String selectedCategory="", selectedSubject="";
    /**
     * Only set in onPause, so the first onResume after onCreate does not fetch a second time.
     */
    private boolean refreshOnResume;
    @Override protected void onPause(){refreshOnResume=true;super.onPause();}
    @Override protected void onResume(){super.onResume();if(refreshOnResume){refreshOnResume=false;load();}}
    @Override protected void onCreate(Bundle s){super.onCreate(s);content=NativeScreen.content(this,"تصنيفات دروسي","الدروس والمواد المخصّصة لقسمك");load();}
    /**
     * A response without a "courses" array becomes an empty array, so every count shows 0 and
     * every level shows its empty message.
     */
    private void load(){NativeScreen.loading(this,content);api.get("courses",new ApiClient.Callback(){public void success(JSONObject d){courses=d.optJSONArray("courses");if(courses==null)courses=new JSONArray();if(!selectedSubject.isEmpty())renderCourses(selectedSubject);else if(!selectedCategory.isEmpty())renderSubjects(selectedCategory);else renderCategories();}public void error(String m,int c){NativeScreen.error(CoursesActivity.this,content,m,CoursesActivity.this::load);}});}
    /**
     * Clearing both selections makes load() and the back key treat this as the top level.
     */
    private void renderCategories(){selectedCategory="";selectedSubject="";content.removeAllViews();
        // The count covers every course of the kind, including those whose subject is blank. Cards
        // slide in staggered by 55 ms per index.
        for(int i=0;i<CATEGORIES.length;i++){Category cat=CATEGORIES[i];int count=countCourses(cat.id,null);LinearLayout card=Ui.card(this,Color.WHITE);card.setMinimumHeight(Ui.dp(this,128));LinearLayout row=Ui.row(this);TextView icon=Ui.text(this,cat.icon,36,Color.WHITE,false);icon.setGravity(Gravity.CENTER);icon.setBackground(Ui.gradient(cat.color,lighten(cat.color),20,this));row.addView(icon,new LinearLayout.LayoutParams(Ui.dp(this,74),Ui.dp(this,74)));LinearLayout text=Ui.column(this);text.setPadding(Ui.dp(this,16),0,Ui.dp(this,16),0);text.addView(Ui.text(this,cat.title,21,Ui.INK,true));text.addView(Ui.text(this,count+"  محتوى متاح",13,cat.color,true));row.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));row.addView(Ui.text(this,"❮",25,cat.color,true));card.addView(row);card.setOnClickListener(v->renderSubjects(cat.id));Ui.add(content,card,i==0?0:12,0);Ui.animateIn(card,i*55L);}}
    /**
     * LinkedHashSet removes duplicate subjects and keeps first-seen order. Blank subjects are
     * skipped, so those courses are counted on the category card but never listed. An unknown kind
     * gets the first category's icon and title.
     */
    private void renderSubjects(String kind){selectedCategory=kind;selectedSubject="";content.removeAllViews();addBackButton("→  العودة إلى التصنيفات",this::renderCategories);Category cat=category(kind);Ui.add(content,Ui.text(this,cat.icon+"  "+cat.title,23,Ui.INK,true),0,14);Set<String>unique=new LinkedHashSet<>();for(int i=0;i<courses.length();i++){JSONObject c=courses.optJSONObject(i);if(c==null||!kind.equals(kind(c)))continue;String s=c.optString("subject").trim();if(!s.isEmpty())unique.add(s);}
        // The seventh subject (index 6) gets 6 % 6 = 0, so it reuses the first colour.
        if(unique.isEmpty()){empty("لا يوجد محتوى منشور لقسمك في هذا التصنيف.");return;}List<String>subjects=new ArrayList<>(unique);for(int i=0;i<subjects.size();i++){String subject=subjects.get(i);int color=SUBJECT_COLORS[i%SUBJECT_COLORS.length];LinearLayout card=Ui.card(this,Color.WHITE);LinearLayout row=Ui.row(this);TextView icon=Ui.text(this,subjectIcon(subject),31,Color.WHITE,false);icon.setGravity(Gravity.CENTER);icon.setBackground(Ui.gradient(color,lighten(color),18,this));row.addView(icon,new LinearLayout.LayoutParams(Ui.dp(this,66),Ui.dp(this,66)));LinearLayout text=Ui.column(this);text.setPadding(Ui.dp(this,14),0,Ui.dp(this,14),0);text.addView(Ui.text(this,subject,19,Ui.INK,true));text.addView(Ui.text(this,countCourses(kind,subject)+"  دروس",12,color,true));row.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));card.addView(row);card.setOnClickListener(v->renderCourses(subject));Ui.add(content,card,i==0?0:10,0);}}
    /**
     * rendered drives both the spacing and the 45 ms animation stagger, so skipped courses leave
     * no gaps. The course JSON is passed along so the detail screen can render without its own
     * request.
     */
    private void renderCourses(String subject){selectedSubject=subject;content.removeAllViews();addBackButton("→  العودة إلى المواد",()->renderSubjects(selectedCategory));Ui.add(content,Ui.text(this,subjectIcon(subject)+"  "+subject,23,Ui.INK,true),0,12);int rendered=0;for(int i=0;i<courses.length();i++){JSONObject c=courses.optJSONObject(i);if(c==null||!selectedCategory.equals(kind(c))||!subject.equals(c.optString("subject").trim()))continue;LinearLayout card=Ui.card(this,Color.WHITE);card.addView(Ui.text(this,c.optString("title","درس"),19,Ui.INK,true));String meta=c.optString("trimester");if(!c.optString("teacher").isEmpty())meta+="  •  "+c.optString("teacher");Ui.add(card,Ui.text(this,meta,13,Ui.MUTED,false),6,8);TextView summary=Ui.text(this,c.optString("summary"),14,Ui.MUTED,false);summary.setMaxLines(3);card.addView(summary);Ui.add(card,Ui.text(this,"افتح المحتوى  ←",14,Ui.BLUE,true),12,0);int id=c.optInt("id");card.setOnClickListener(v->{Intent intent=new Intent(this,CourseDetailActivity.class);intent.putExtra("course_id",id);intent.putExtra("course_json",c.toString());startActivity(intent);});Ui.add(content,card,rendered==0?0:11,0);Ui.animateIn(card,rendered*45L);rendered++;}if(rendered==0)empty("لا يوجد محتوى في هذه المادة.");}
    private void addBackButton(String label,Runnable action){Button b=Ui.primaryButton(this,label);b.setBackground(Ui.shape(Color.rgb(226,232,240),15,this));b.setTextColor(Ui.INK);b.setOnClickListener(v->action.run());Ui.add(content,b,0,15);}
    /**
     * A missing or empty course_kind is treated as "lesson", so untyped courses appear under the
     * first category.
     */
    private String kind(JSONObject c){String s=c.optString("course_kind","lesson");return s.isEmpty()?"lesson":s;}
    /**
     * A null subject counts every course in the kind. Subjects are compared trimmed, as
     * renderSubjects lists them.
     */
    private int countCourses(String kind,String subject){int n=0;for(int i=0;i<courses.length();i++){JSONObject c=courses.optJSONObject(i);if(c!=null&&kind.equals(kind(c))&&(subject==null||subject.equals(c.optString("subject").trim())))n++;}return n;}
    private Category category(String id){for(Category c:CATEGORIES)if(c.id.equals(id))return c;return CATEGORIES[0];}
    private void empty(String message){TextView t=Ui.text(this,message,16,Ui.MUTED,true);t.setGravity(Gravity.CENTER);Ui.add(content,t,40,0);}
    /**
     * Mirrors the on-screen back buttons. The activity only closes when already at the category
     * level.
     */
    @Override public void onBackPressed(){if(!selectedSubject.isEmpty())renderSubjects(selectedCategory);else if(!selectedCategory.isEmpty())renderCategories();else super.onBackPressed();}
    /**
     * Adds 55 to each channel, capped at 255. For example, rgb(37,99,235) becomes rgb(92,154,255).
     */
    private int lighten(int c){return Color.rgb(Math.min(255,Color.red(c)+55),Math.min(255,Color.green(c)+55),Math.min(255,Color.blue(c)+55));}
    /**
     * The checks run in order and the first substring match wins. A subject matching several
     * groups gets the earliest group's icon, and anything unmatched falls back to the default
     * icon.
     */
    private String subjectIcon(String s){if(s.contains("رياض"))return"➗";if(s.contains("عرب")||s.contains("لغة"))return"📖";if(s.contains("علم")||s.contains("إيقاظ"))return"🌱";if(s.contains("فرنس")||s.contains("إنجل"))return"🔤";return"📘";}
}
