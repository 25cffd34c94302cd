/*
 * Opens a full-screen dialog where the user draws an answer over a rectangle cut from a page
 * bitmap, then returns the drawing as one encoded string. The constructor stores the page, the
 * rectangle as fractions of the page size, a mode and any earlier value. onCreate builds the tool
 * bar, a DrawingView over the cropped area, and cancel and confirm buttons. DrawingView keeps
 * every mark in a JSONArray with coordinates as 0–1 fractions of its own size, so marks redraw
 * correctly at any view size. Confirm passes encode() to the Saved callback and dismisses, while
 * cancel only dismisses.
 */
package tn.bassira.nativeapp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphicAnswerDialog extends Dialog {
    /**
     * Receives either an empty string when nothing is drawn, or PREFIX followed by the JSON
     * object.
     */
    public interface Saved { void value(String encoded); }
    /**
     * Marks a value as a drawing. A stored value without it loads as an empty drawing.
     */
    private static final String PREFIX = "__spxdraw__";
    private final Bitmap page; private final String initialMode,initialValue; private final Saved saved;
    /**
     * x, y, w and h are fractions of the page width and height, not pixels.
     */
    private final float x,y,w,h; private DrawingView drawing;

    public GraphicAnswerDialog(Context context,Bitmap page,float x,float y,float w,float h,String mode,String value,Saved saved){super(context);this.page=page;this.x=x;this.y=y;this.w=w;this.h=h;initialMode=mode;initialValue=value;this.saved=saved;}
    /**
     * The button lambdas read drawing only when clicked, which happens after it is assigned
     * further down. The window is resized after setContentView so the dialog fills the screen.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b);requestWindowFeature(Window.FEATURE_NO_TITLE);LinearLayout root=new LinearLayout(getContext());root.setOrientation(LinearLayout.VERTICAL);root.setPadding(12,12,12,12);HorizontalScrollView tools=new HorizontalScrollView(getContext());LinearLayout bar=new LinearLayout(getContext());String[][] specs={{"pencil","✏ قلم"},{"arrow","↗ سهم"},{"circle","◯ دائرة"},{"strike","╱ شطب"},{"eraser","⌫ ممحاة"}};for(String[]s:specs){Button btn=tool(s[1]);btn.setOnClickListener(v->drawing.setTool(s[0]));bar.addView(btn);}Button undo=tool("↶ تراجع");undo.setOnClickListener(v->drawing.undo());bar.addView(undo);Button clear=tool("🗑 مسح");clear.setOnClickListener(v->drawing.clearItems());bar.addView(clear);tools.addView(bar);root.addView(tools,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));drawing=new DrawingView(getContext(),crop(),initialMode,initialValue);root.addView(drawing,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));LinearLayout actions=new LinearLayout(getContext());actions.setGravity(Gravity.END);Button cancel=tool("إلغاء");cancel.setOnClickListener(v->dismiss());Button ok=tool("✓ تثبيت الإجابة");ok.setOnClickListener(v->{saved.value(drawing.encode());dismiss();});actions.addView(cancel);actions.addView(ok);root.addView(actions);setContentView(root);Window window=getWindow();if(window!=null)window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);}
    private Button tool(String text){Button b=new Button(getContext());b.setText(text);b.setAllCaps(false);return b;}
    /**
     * Crop bounds are clamped to the page, and width and height stay at least 1 because
     * Bitmap.createBitmap rejects empty sizes. With a 1000 px wide page, x=0.9 and w=0.2, px=900
     * and pw=min(100, 200)=100.
     */
    private Bitmap crop(){int px=Math.max(0,Math.round(x*page.getWidth())),py=Math.max(0,Math.round(y*page.getHeight())),pw=Math.max(1,Math.min(page.getWidth()-px,Math.round(w*page.getWidth()))),ph=Math.max(1,Math.min(page.getHeight()-py,Math.round(h*page.getHeight())));return Bitmap.createBitmap(page,px,py,pw,ph);}
    /**
     * strokePoints is non-null only while a pencil stroke is in progress. startX and startY hold
     * the touch-down position for shapes.
     */
    private static final class DrawingView extends View{private final Bitmap background;private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);private final JSONArray items;private String mode,tool;private JSONArray strokePoints;private float startX,startY;
        /**
         * The starting tool comes from the mode: link_arrow gives arrow, circle_mark gives circle,
         * strike_mark gives strike, and anything else gives pencil. A parse failure is swallowed
         * and leaves an empty list.
         */
        DrawingView(Context context,Bitmap image,String requestedMode,String encoded){super(context);background=image;mode=requestedMode;tool="link_arrow".equals(mode)?"arrow":"circle_mark".equals(mode)?"circle":"strike_mark".equals(mode)?"strike":"pencil";JSONArray loaded=null;try{if(encoded!=null&&encoded.startsWith(PREFIX))loaded=new JSONObject(encoded.substring(PREFIX.length())).optJSONArray("items");}catch(Exception ignored){}items=loaded==null?new JSONArray():loaded;paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);paint.setColor(Color.rgb(37,99,235));paint.setStrokeWidth(5);}
        /**
         * Both methods remove entries from the same final items array and then redraw. undo on an
         * empty list only redraws.
         */
        void setTool(String id){tool=id;}void undo(){if(items.length()>0)items.remove(items.length()-1);invalidate();}void clearItems(){while(items.length()>0)items.remove(items.length()-1);invalidate();}
        /**
         * Produces {"v":1,"mode":…,"items":[…]} after PREFIX. It returns an empty string when
         * there are no items or serialisation fails.
         */
        String encode(){if(items.length()==0)return"";try{JSONObject object=new JSONObject();object.put("v",1);object.put("mode",mode);object.put("items",items);return PREFIX+object.toString();}catch(Exception e){return"";}}
        /**
         * The cropped background is stretched to the whole view. Items are drawn in list order, so
         * later marks lie on top.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.drawBitmap(background,null,new Rect(0,0,getWidth(),getHeight()),null);for(int i=0;i<items.length();i++)drawItem(canvas,items.optJSONObject(i));}
        /**
         * Each item sets its own colour and width, and Color.parseColor throws on an unparseable
         * colour. Kinds other than stroke and ellipse, including the strike tool's "line", draw as
         * a segment. Arrows add two 18 px wings at ±0.48 rad around the reversed direction at (x2,
         * y2).
         */
        private void drawItem(Canvas canvas,JSONObject item){if(item==null)return;paint.setColor(Color.parseColor(item.optString("color","#2563eb")));paint.setStrokeWidth((float)item.optDouble("width",4));String kind=item.optString("kind");if("stroke".equals(kind)){JSONArray p=item.optJSONArray("points");Path path=new Path();for(int i=0;p!=null&&i<p.length();i++){JSONArray point=p.optJSONArray(i);if(point==null)continue;float px=(float)point.optDouble(0)*getWidth(),py=(float)point.optDouble(1)*getHeight();if(i==0)path.moveTo(px,py);else path.lineTo(px,py);}canvas.drawPath(path,paint);}else if("ellipse".equals(kind)){float x=fx(item,"x"),y=fy(item,"y");canvas.drawOval(x,y,x+fx(item,"w"),y+fy(item,"h"),paint);}else{float x1=fx(item,"x1"),y1=fy(item,"y1"),x2=fx(item,"x2"),y2=fy(item,"y2");canvas.drawLine(x1,y1,x2,y2,paint);if("arrow".equals(kind)){double angle=Math.atan2(y2-y1,x2-x1),size=18,wing=.48;canvas.drawLine(x2,y2,x2-(float)(Math.cos(angle-wing)*size),y2-(float)(Math.sin(angle-wing)*size),paint);canvas.drawLine(x2,y2,x2-(float)(Math.cos(angle+wing)*size),y2-(float)(Math.sin(angle+wing)*size),paint);}}}
        /**
         * These turn stored fractions back into pixels for the current view size.
         */
        private float fx(JSONObject item,String key){return(float)item.optDouble(key)*getWidth();}private float fy(JSONObject item,String key){return(float)item.optDouble(key)*getHeight();}
        /**
         * Clamped to [0, 1]. Dividing by at least 1 avoids division by zero before layout, so
         * v=750 on a 500 px view gives 1.
         */
        private float nx(float v){return Math.max(0,Math.min(1,v/Math.max(1,getWidth())));}private float ny(float v){return Math.max(0,Math.min(1,v/Math.max(1,getHeight())));}
        /**
         * A pencil stroke is added to items at touch-down, and later moves append to the same
         * strokePoints array inside it, so it grows in place. Shapes are added only at release,
         * from the start point to the release point. The eraser acts only on touch-down. Returning
         * true keeps move and up events coming.
         */
        @Override public boolean onTouchEvent(MotionEvent event){float x=event.getX(),y=event.getY();if(event.getActionMasked()==MotionEvent.ACTION_DOWN){startX=x;startY=y;if("eraser".equals(tool)){erase(x,y);return true;}if("pencil".equals(tool)){strokePoints=new JSONArray();addPoint(strokePoints,x,y);JSONObject item=new JSONObject();try{item.put("kind","stroke");item.put("points",strokePoints);item.put("color","#2563eb");item.put("width",4);items.put(item);}catch(Exception ignored){}}return true;}if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&strokePoints!=null){addPoint(strokePoints,x,y);invalidate();return true;}if(event.getActionMasked()==MotionEvent.ACTION_UP){if(!"pencil".equals(tool)&&!"eraser".equals(tool))addShape(x,y);strokePoints=null;invalidate();}return true;}
        /**
         * Ellipse width and height are normalised but not clamped, unlike its x and y. Any tool
         * other than circle and arrow, such as strike, stores kind "line".
         */
        private void addPoint(JSONArray p,float x,float y){try{JSONArray pair=new JSONArray();pair.put(nx(x));pair.put(ny(y));p.put(pair);}catch(Exception ignored){}}private void addShape(float x,float y){try{JSONObject shape=new JSONObject();shape.put("color","#2563eb");shape.put("width",4);if("circle".equals(tool)){shape.put("kind","ellipse");shape.put("x",nx(Math.min(startX,x)));shape.put("y",ny(Math.min(startY,y)));shape.put("w",Math.abs(x-startX)/Math.max(1,getWidth()));shape.put("h",Math.abs(y-startY)/Math.max(1,getHeight()));}else{shape.put("kind","arrow".equals(tool)?"arrow":"line");shape.put("x1",nx(startX));shape.put("y1",ny(startY));shape.put("x2",nx(x));shape.put("y2",ny(y));}items.put(shape);}catch(Exception ignored){}}
        /**
         * Removes the single item whose anchor is nearest, if it lies within 70 px. The anchor is
         * the centre for ellipses, the nearest point for pencil strokes and the (x2,y2) end point
         * otherwise.
         */
        private void erase(float px,float py){int best=-1;float distance=70;for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;float d=(float)Math.hypot((("ellipse".equals(item.optString("kind")))?fx(item,"x")+fx(item,"w")/2:fx(item,"x2"))-px,(("ellipse".equals(item.optString("kind")))?fy(item,"y")+fy(item,"h")/2:fy(item,"y2"))-py);if("stroke".equals(item.optString("kind"))){d=distance;JSONArray p=item.optJSONArray("points");for(int j=0;p!=null&&j<p.length();j++){JSONArray point=p.optJSONArray(j);if(point!=null)d=Math.min(d,(float)Math.hypot(point.optDouble(0)*getWidth()-px,point.optDouble(1)*getHeight()-py));}}if(d<distance){distance=d;best=i;}}if(best>=0)items.remove(best);invalidate();}}
}
