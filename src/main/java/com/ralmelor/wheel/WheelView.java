/*
 * Draws the adapter's items centred on the current item and moves them by touch. Drags call
 * doScroll, which adds pixels to scrollingOffset and turns each half row into a step of
 * currentItem, notifying listeners as it goes. Flings run through the Scroller and computeScroll.
 * justify then animates the leftover offset back to zero. currentItem changes before any animation
 * ends, so listeners always see the new value at once.
 */
package com.ralmelor.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.ralmelor.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: draws the visible items of its adapter around the current item, which
 * changes by dragging, flinging or tapping an item. Listeners hear every change of the current item.
 */
public class WheelView extends View {

    private static final int SCROLL_DURATION = 400;
    /**
     * Symmetric bound on how far a fling may travel. doScroll stops the fling earlier, at either
     * end of the list.
     */
    private static final int FLING_RANGE = 0x7FFFFFF;

    private WheelViewAdapter viewAdapter;
    private int visibleItems = 5;
    private int currentItem = 0;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint();
    /**
     * Row height is fixed at twice the text size. For example, 20sp at a scaledDensity of 2 gives
     * 40px text and 80px rows.
     */
    private final int itemHeight;

    // Pixels the items are moved down from their rest position.
    private int scrollingOffset;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * True while the Scroller runs a fling, whose y values are turned into deltas for doScroll.
     * When false, y values come from justify and are the offset itself.
     */
    private boolean flinging;
    /**
     * Last Scroller y seen during a fling, so that computeScroll passes on only the change.
     */
    private int lastScrollY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
        bandPaint.setColor(0x40808080);
        itemHeight = (int) (textPaint.getTextSize() * 2);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any fling or settling animation, so the finger takes over from
                // the current offset.
                scroller.forceFinished(true);
                flinging = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the old position minus the new one, so it is negated. Dragging down
                // then gives a positive delta, which moves the items down.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                flinging = true;
                lastScrollY = 0;
                // The fling starts at y 0. Each frame, computeScroll passes the change in y to
                // doScroll.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -FLING_RANGE, FLING_RANGE);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Counts whole rows between the tap and the centre. With height 400, 80px rows and
                // a tap at y 330: (330-200)/80 = 1.6, which rounds to 2, selecting the item two
                // places further down.
                int items = Math.round((e.getY() - getHeight() / 2f) / itemHeight);
                if (items != 0) {
                    setCurrentItem(currentItem + items, true);
                    return true;
                }
                // A tap on the centre row is not consumed, so onTouchEvent calls justify on the up
                // event.
                return false;
            }
        });
        gestureDetector.setIsLongpressEnabled(false);
        setFocusable(true);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        viewAdapter = adapter;
        scroller.forceFinished(true);
        flinging = false;
        scrollingOffset = 0;
        // Clamps the kept index to the new adapter. With no items, min gives -1 and max lifts it
        // back to 0.
        currentItem = Math.max(0, Math.min(currentItem, getItemsCount() - 1));
        requestLayout();
        invalidate();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Out-of-range indexes are ignored. Listeners are told at once; animated only moves the items
     * on screen to their new place.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (index < 0 || index >= getItemsCount() || index == currentItem) {
            return;
        }
        scroller.forceFinished(true);
        flinging = false;
        int old = currentItem;
        // With no laid-out height there is nothing on screen to animate, so the offset is dropped.
        if (animated && getHeight() > 0) {
            // The items are shifted by the rows skipped, so they first appear where they were and
            // justify then slides them to rest. For example, going from item 2 to item 5 with 80px
            // rows adds 240px.
            scrollingOffset += (index - old) * itemHeight;
        } else {
            scrollingOffset = 0;
        }
        currentItem = index;
        notifyChangingListeners(old, index);
        justify();
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private void notifyChangingListeners(int oldValue, int newValue) {
        // Iterates over a copy, so a listener may add listeners while it is being called.
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private void doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        scrollingOffset += delta;
        int half = itemHeight / 2;
        int index = currentItem;
        // Each half row of offset becomes one step of the index. For example, an offset of 50 with
        // 80px rows is over 40, so the index drops by one and the offset becomes -30.
        while (scrollingOffset > half && index > 0) {
            index--;
            scrollingOffset -= itemHeight;
        }
        while (scrollingOffset < -half && index < count - 1) {
            index++;
            scrollingOffset += itemHeight;
        }
        // At either end, the overshoot is cut to zero and any fling is stopped, so the list never
        // scrolls past its first or last item.
        if ((index == 0 && scrollingOffset > 0) || (index == count - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
            scroller.forceFinished(true);
        }
        // Listeners hear one change per call, from the old item to the final one, even when
        // several rows pass.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            notifyChangingListeners(old, index);
        }
        invalidate();
    }

    // Animates the items back to their rest position.
    private void justify() {
        flinging = false;
        // startScroll animates y from the offset down to 0. Because flinging is false,
        // computeScroll copies y straight into scrollingOffset.
        if (scrollingOffset != 0) {
            scroller.startScroll(0, scrollingOffset, 0, -scrollingOffset, SCROLL_DURATION);
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) {
            return;
        }
        int y = scroller.getCurrY();
        // During a fling the Scroller's y is a distance travelled, so only its change is applied.
        // Otherwise y is the offset itself.
        if (flinging) {
            doScroll(y - lastScrollY);
            lastScrollY = y;
        } else {
            scrollingOffset = y;
        }
        // When a fling ends, justify settles the partial row left over. Every other frame asks for
        // another draw, which makes computeScroll run again.
        if (flinging && scroller.isFinished()) {
            justify();
        } else {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keeps a scrolling parent from taking over the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        // An unconsumed release, such as the end of a slow drag, settles the wheel on the nearest
        // row. A consumed fling is left to finish first.
        if (!handled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            justify();
        }
        // Always claims the event, so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxWidth = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            maxWidth = Math.max(maxWidth, textPaint.measureText(viewAdapter.getItemText(i).toString()));
        }
        // Width is the widest item text plus one row height. Height is visibleItems rows; for
        // example, 5 rows of 80px gives 400px, plus padding.
        int width = (int) maxWidth + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, bandPaint);
        int count = getItemsCount();
        // Half the text's height. Subtracting it from a row's centre gives the baseline that
        // centres the text vertically on the row.
        float textShift = (textPaint.ascent() + textPaint.descent()) / 2;
        // Rows needed to fill half the view, plus one, plus the rows the offset has shifted. With
        // height 400, 80px rows and an offset of 170: 2 + 1 + 2 = 5 rows on each side.
        int range = getHeight() / itemHeight / 2 + 1 + Math.abs(scrollingOffset) / itemHeight;
        for (int i = -range; i <= range; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                continue;
            }
            int color = viewAdapter.getItemTextColor(index);
            // The adapter returns 0 to mean its default colour, which is black here.
            textPaint.setColor(color != 0 ? color : Color.BLACK);
            CharSequence text = viewAdapter.getItemText(index);
            canvas.drawText(text, 0, text.length(), centerX, centerY + i * itemHeight + scrollingOffset - textShift,
                    textPaint);
        }
    }

}
