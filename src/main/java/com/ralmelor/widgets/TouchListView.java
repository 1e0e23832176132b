/*
 * Lets a row be picked up by its grabber child, dragged as a translucent snapshot, and either
 * dropped on another row or slid sideways to remove it. onInterceptTouchEvent starts a drag on a
 * down event by copying the row into dragBitmap and recording where it started. From then on
 * onTouchEvent consumes the gesture, dispatchDraw paints the target highlight and the snapshot
 * over the children, and stopDrag ends every drag. dragFrom equal to INVALID_POSITION means no
 * drag is active.
 */
package com.ralmelor.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ralmelor.bc.R;

/**
 * ListView whose rows are dragged by their grabber view. Releasing a row over another reports
 * drop(from, to); sliding it sideways by more than half the width reports remove(from) instead.
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;

    /**
     * dragBitmap is non-null only during a drag. dragFrom and dragTo are adapter positions; the
     * other fields are pixel coordinates in the list.
     */
    private Bitmap dragBitmap;
    private int dragFrom = INVALID_POSITION;
    private int dragTo;
    private int downX;
    private int dragX;
    private int dragY;
    private int touchOffsetY;
    private final Paint dragPaint = new Paint();
    private final Paint targetPaint = new Paint();

    public TouchListView(Context context) {
        this(context, null);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(180);
        targetPaint.setColor(0x404080FF);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a down event can start a drag, and only when some listener would receive the
        // result.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && (dropListener != null || removeListener != null)) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            View grabber = row == null ? null : row.findViewById(R.id.grabber);
            if (grabber != null && grabber.isShown()) {
                Rect r = new Rect();
                grabber.getDrawingRect(r);
                // The grabber's rect is in its own coordinates, and moving it into the list's
                // coordinates lets the touch point be tested against it.
                offsetDescendantRectToMyCoords(grabber, r);
                // A row with zero width or height is skipped, because a bitmap cannot be created
                // at that size.
                if (r.contains(x, y) && row.getWidth() > 0 && row.getHeight() > 0) {
                    dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
                    row.draw(new Canvas(dragBitmap));
                    dragFrom = position;
                    dragTo = position;
                    downX = x;
                    dragX = x;
                    dragY = y;
                    // Keeps the distance from the row's top to the finger, so the snapshot stays
                    // where it was grabbed instead of jumping under the finger.
                    touchOffsetY = y - row.getTop();
                    invalidate();
                    // Returning true takes the gesture away from the children, so the rest of it
                    // arrives at onTouchEvent.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            dragX = (int) ev.getX();
            dragY = (int) ev.getY();
            // Inside the top or bottom quarter the list scrolls by a quarter of the depth into
            // that band. At height 800 the band is 200 px, so dragY 40 scrolls by (40 - 200) / 4 =
            // -40 and dragY 780 by (780 - 800 + 200) / 4 = 45.
            int edge = getHeight() / 4;
            if (dragY < edge) {
                scrollListBy((dragY - edge) / 4);
            } else if (dragY > getHeight() - edge) {
                scrollListBy((dragY - getHeight() + edge) / 4);
            }
            // Probing at mid-width keeps the target found while the finger slides sideways.
            // Between rows the previous target is kept.
            int position = pointToPosition(getWidth() / 2, dragY);
            if (position != INVALID_POSITION) {
                dragTo = position;
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            // Both values are read before stopDrag resets dragFrom.
            int from = dragFrom;
            int to = dragTo;
            // Removal wins over a drop when the finger ends more than half the width from where it
            // went down, for example beyond 540 px on a 1080 px list.
            boolean removed = removeListener != null && Math.abs((int) ev.getX() - downX) > getWidth() / 2;
            stopDrag();
            if (removed) {
                removeListener.remove(from);
            } else if (dropListener != null && to != from) {
                dropListener.drop(from, to);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            stopDrag();
            break;
        default:
            break;
        }
        return true;
    }

    private void stopDrag() {
        dragFrom = INVALID_POSITION;
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            View target = getChildAt(dragTo - getFirstVisiblePosition());
            if (target != null) {
                canvas.drawRect(0, target.getTop(), getWidth(), target.getBottom(), targetPaint);
            }
            // The snapshot follows the finger sideways only when removal is possible; otherwise it
            // stays at the left edge.
            int left = removeListener != null ? dragX - downX : 0;
            canvas.drawBitmap(dragBitmap, left, dragY - touchOffsetY, dragPaint);
        }
    }

}
