/*
 * Lists books from the API and filters them on the device. load fetches the array into books, and
 * renderShell builds a header, three spinners whose options are the distinct level, trimester and
 * subject values, a search box and the results column, then fills the column with renderBooks.
 * Every spinner choice or keystroke calls renderBooks, which clears the results and runs all
 * filters over the whole array again without another request. Tapping a card opens the video
 * player or the book reader. Coming back after a pause fetches the list again and rebuilds the
 * shell, which resets the filters and the search.
 */
package tn.bassira.nativeapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Book list with level, trimester and subject filters and a text search. */
public final class BooksActivity extends BaseActivity {
    private JSONArray books = new JSONArray();
    private LinearLayout content, results;
    private Spinner levelFilter, trimesterFilter, subjectFilter;
    private EditText search;
    /**
     * Set on every pause so the next resume reloads. The resume right after onCreate skips the
     * reload because the flag is still false.
     */
    private boolean refreshOnResume;

    @Override protected void onPause(){refreshOnResume=true;super.onPause();}
    /**
     * The reload rebuilds the spinners and the search box, so earlier filter choices and the typed
     * query are lost.
     */
    @Override protected void onResume(){super.onResume();if(refreshOnResume){refreshOnResume=false;load();}}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = NativeScreen.content(this, "ركن المطالعة", "كتب قسمك ومستواك الدراسي");
        load();
    }

    private void load() {
        NativeScreen.loading(this, content);
        api.get("books", new ApiClient.Callback() {
            @Override public void success(JSONObject data) {
                books = data.optJSONArray("books"); if (books == null) books = new JSONArray();
                renderShell();
            }
            @Override public void error(String message, int statusCode) { NativeScreen.error(BooksActivity.this, content, message, () -> load()); }
        });
    }

    private void renderShell() {
        content.removeAllViews();
        LinearLayout header = Ui.card(this, Color.rgb(240,253,244));
        TextView title = Ui.text(this, "📚  اختر كتابك وابدأ المطالعة", 20, Ui.INK, true); title.setGravity(Gravity.CENTER); header.addView(title);
        // The count covers the whole list, not the filtered results.
        header.addView(centerText(books.length() + "  كتب متاحة", 13, Ui.GREEN));
        Ui.add(content, header, 0, 14);

        // Position 0 of each spinner is its "all" label, which selected turns into an empty string
        // that means no filter.
        levelFilter = spinner(values("level"), "كل المستويات");
        trimesterFilter = spinner(values("trimester"), "كل الثلاثيات");
        subjectFilter = spinner(values("subject"), "كل المواد");
        Ui.add(content, levelFilter, 0, 8); Ui.add(content, trimesterFilter, 0, 8); Ui.add(content, subjectFilter, 0, 8);

        search = new EditText(this); search.setHint("ابحث باسم الكتاب أو المادة"); search.setSingleLine(true); search.setTextDirection(View.TEXT_DIRECTION_RTL); search.setBackground(Ui.shape(Color.WHITE, 14, this)); search.setPadding(Ui.dp(this,14),0,Ui.dp(this,14),0); Ui.add(content, search, 0, 14);
        results = Ui.column(this); content.addView(results);

        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int pos,long id){renderBooks();}public void onNothingSelected(AdapterView<?> parent){}};
        levelFilter.setOnItemSelectedListener(listener); trimesterFilter.setOnItemSelectedListener(listener); subjectFilter.setOnItemSelectedListener(listener);
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){renderBooks();}public void afterTextChanged(Editable s){}});
        renderBooks();
    }

    private void renderBooks() {
        // results is null until renderShell has run once, so a call before that does nothing.
        if (results == null) return;
        results.removeAllViews();
        String level = selected(levelFilter), trimester = selected(trimesterFilter), subject = selected(subjectFilter);
        // The query and the text it is searched in are both lowercased, so matching is a
        // case-insensitive substring test: " Math " becomes "math" and matches a title
        // "Mathématiques".
        String query = search == null ? "" : search.getText().toString().trim().toLowerCase();
        int shown = 0;
        for (int i=0;i<books.length();i++) {
            JSONObject book = books.optJSONObject(i); if (book == null) continue;
            // An empty filter value puts no limit on the books. A chosen value must equal the
            // book's field exactly.
            if (!level.isEmpty() && !level.equals(book.optString("level"))) continue;
            if (!trimester.isEmpty() && !trimester.equals(book.optString("trimester"))) continue;
            if (!subject.isEmpty() && !subject.equals(book.optString("subject"))) continue;
            String hay = (book.optString("title") + " " + book.optString("subject") + " " + book.optString("description")).toLowerCase();
            if (!query.isEmpty() && !hay.contains(query)) continue;
            LinearLayout card = Ui.card(this, Color.WHITE); LinearLayout row = Ui.row(this);
            // A book counts as video if it has a non-empty video_url, or if its resource_type
            // contains "video" in any letter case.
            boolean isVideo = !book.optString("video_url").isEmpty() || book.optString("resource_type").toLowerCase().contains("video");
            TextView icon = Ui.text(this, isVideo?"🎬":"📖", 34, Color.WHITE, false); icon.setGravity(Gravity.CENTER); icon.setBackground(Ui.gradient(Ui.GREEN, Color.rgb(14,165,233),18,this));
            row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this,66), Ui.dp(this,78)));
            LinearLayout copy=Ui.column(this); copy.setPadding(Ui.dp(this,12),0,Ui.dp(this,12),0);
            copy.addView(Ui.text(this,book.optString("title","كتاب مدرسي"),18,Ui.INK,true));
            copy.addView(Ui.text(this,book.optString("subject") + "  •  " + book.optString("trimester"),12,Ui.MUTED,false));
            // pages_count defaults to 0 when absent, which shows "0  صفحة".
            TextView meta = Ui.text(this, isVideo ? "مادة فيديو" : book.optInt("pages_count") + "  صفحة", 12, Ui.GREEN,true);
            copy.addView(meta); row.addView(copy, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); card.addView(row);
            TextView desc=Ui.text(this,book.optString("description"),14,Ui.MUTED,false); desc.setMaxLines(3); Ui.add(card,desc,10,8);
            card.addView(Ui.text(this, isVideo ? "▶  مشاهدة" : "فتح الكتاب  ←",14,Ui.BLUE,true));
            // A video opens the player with title and url, and a book opens the reader with book_id.
            final int bookId=book.optInt("id");
            card.setOnClickListener(v -> {
                Intent intent = new Intent(this, isVideo ? VideoPlayerActivity.class : BookReaderActivity.class);
                if (isVideo){ intent.putExtra("title",book.optString("title")); intent.putExtra("url",book.optString("video_url")); } else intent.putExtra("book_id", bookId);
                startActivity(intent);
            });
            // The first card gets no top margin. The animation delay grows by 35 ms per shown
            // card, so the fifth card starts after 140 ms.
            Ui.add(results, card, shown==0?0:10, 0); Ui.animateIn(card, shown * 35L); shown++;
        }
        // Shown whenever the filters and the query leave no card, including when the list itself
        // is empty.
        if (shown==0) { TextView empty=centerText("لا توجد كتب مطابقة للفلاتر.",16,Ui.MUTED); Ui.add(results,empty,35,0); }
    }

    private Spinner spinner(List<String> options, String all){
        // The "all" label goes first so that position 0 always means no filter.
        List<String> values=new ArrayList<>(); values.add(all); values.addAll(options);
        Spinner spinner=new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values)); spinner.setBackground(Ui.shape(Color.WHITE,14,this)); spinner.setPadding(Ui.dp(this,12),0,Ui.dp(this,12),0); return spinner;
    }
    /**
     * LinkedHashSet drops duplicates and keeps first-seen order, and blank values are skipped so
     * no empty option appears: levels A, B, A and blank give [A, B].
     */
    private List<String> values(String field){ LinkedHashSet<String> set=new LinkedHashSet<>(); for(int i=0;i<books.length();i++){JSONObject book=books.optJSONObject(i); if(book!=null&&!book.optString(field).isEmpty())set.add(book.optString(field));} return new ArrayList<>(set); }
    /**
     * Returns an empty string when the spinner is null or its first entry is chosen, otherwise the
     * chosen text.
     */
    private String selected(Spinner spinner){return spinner==null||spinner.getSelectedItemPosition()==0?"":String.valueOf(spinner.getSelectedItem());}
    private TextView centerText(String value,int sp,int color){TextView t=Ui.text(this,value,sp,color,false); t.setGravity(Gravity.CENTER); return t;}
}
