package tn.bassira.nativeapp;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Hosts a single page view that can be pinch-zoomed between 1x and 4x and panned only while
 * zoomed.
 */
public final class ZoomPanLayout extends FrameLayout {
    private final ScaleGestureDetector scaler;
    private View page;
    private float scale = 1f;
    private float dx;
    private float dy;
    private float lastX;
    private float lastY;
    private boolean panning;

    public ZoomPanLayout(Context context) {
        super(context);
        setClipChildren(true);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                float old = scale;
                // factor is the ratio actually applied after clamping. At 4x a further pinch gives
                // factor 1 and leaves the offset unchanged.
                scale = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor()));
                float factor = scale / old;
                // Scales the offset's distance from the pinch focus, measured from the page centre
                // where the pivot sits, so the point under the fingers stays put. With the centre at
                // 200, focus 100, dx 0 and zoom 1x to 2x, dx becomes 100 before apply() clamps it.
                float focusX = detector.getFocusX() - page.getLeft() - page.getWidth() / 2f;
                float focusY = detector.getFocusY() - page.getTop() - page.getHeight() / 2f;
                dx = focusX - ((focusX - dx) * factor);
                dy = focusY - ((focusY - dy) * factor);
                apply();
                return true;
            }
        });
    }

    public void setPage(View view) {
        // Only one child is kept, and the zoom is reset so a new page does not inherit the old
        // transform.
        removeAllViews();
        page = view;
        resetZoom();
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void resetZoom() {
        scale = 1f;
        dx = 0f;
        dy = 0f;
        apply();
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        // At 1x, single-finger touches go to the children. The 1.01 margin absorbs float rounding
        // near 1.
        if (event.getPointerCount() > 1 || scale > 1.01f) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastX = event.getX();
                lastY = event.getY();
            }
            return true;
        }
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            panning = scale > 1.01f;
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Panning is skipped while a pinch is in progress so the two gestures do not fight
            // over dx and dy.
            if (!scaler.isInProgress() && scale > 1.01f) {
                dx += event.getX() - lastX;
                dy += event.getY() - lastY;
                apply();
            }
            // Followed during a pinch too, so a pan that goes on after it starts from the finger.
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            // The finger that stays down becomes the one that pans.
            int stays = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(stays);
            lastY = event.getY(stays);
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            panning = false;
            return true;
        }
        return true;
    }

    private void apply() {
        if (page == null) return;
        // Keep the scaled page from being panned past its edges
        float maxX = Math.max(0f, ((page.getWidth() * scale) - getWidth()) / 2f);
        float maxY = Math.max(0f, ((page.getHeight() * scale) - getHeight()) / 2f);
        dx = Math.max(-maxX, Math.min(maxX, dx));
        dy = Math.max(-maxY, Math.min(maxY, dy));
        // The pivot sits at the centre so scaling grows evenly on both sides, matching the
        // symmetric bounds.
        page.setPivotX(page.getWidth() / 2f);
        page.setPivotY(page.getHeight() / 2f);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setTranslationX(dx);
        page.setTranslationY(dy);
    }
}
