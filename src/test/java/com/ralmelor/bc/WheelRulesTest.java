package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralmelor.wheel.WheelView;
import com.ralmelor.wheel.adapters.ArrayWheelAdapter;
import com.ralmelor.wheel.adapters.NumericWheelAdapter;
import com.ralmelor.wheel.adapters.RoomsWheelAdapter;
import com.ralmelor.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 5: the wheels' adapters and bounds, as the post screens build them. */
@RunWith(RobolectricTestRunner.class)
public class WheelRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void theTemperatureWheelHoldsItsRangeAndKeepsItsPickInsideIt() {
        WheelView wheel = new WheelView(ctx);
        wheel.setViewAdapter(new NumericWheelAdapter(ctx, 95, 114));
        List<String> changes = new ArrayList<>();
        wheel.addChangingListener((w, from, to) -> changes.add(from + ">" + to));
        wheel.setCurrentItem(4);
        wheel.setCurrentItem(20);
        wheel.setCurrentItem(-1);
        WheelViewAdapter a = wheel.getViewAdapter();
        assertEquals(20, a.getItemsCount());
        assertEquals("95", a.getItemText(0).toString());
        assertEquals("114", a.getItemText(19).toString());
        assertEquals("99", a.getItemText(wheel.getCurrentItem()).toString());
        assertEquals(Arrays.asList("0>4"), changes);
        assertEquals(".7", new NumericWheelAdapter(ctx, 9, ".%1$d").getItemText(7).toString());
    }

    @Test
    public void theBehaviourAndRoomWheelsShowTheirTextsAndColours() throws Exception {
        ArrayWheelAdapter<String> behaviour = new ArrayWheelAdapter<>(ctx, new String[] {"Kind", "Calm"}, new String[] {"#FF0000", "NONE"});
        assertEquals("Calm", behaviour.getItemText(1).toString());
        assertEquals(Color.RED, behaviour.getItemTextColor(0));
        assertEquals(0, behaviour.getItemTextColor(1));
        JSONObject bees = new JSONObject("{\"id\":5,\"name\":\"Bees\"}");
        RoomsWheelAdapter<JSONObject> rooms = new RoomsWheelAdapter<>(ctx, Arrays.asList(new JSONObject("{\"id\":4,\"name\":\"Ants\"}"), bees));
        assertEquals("Bees", rooms.getItemText(1).toString());
        assertEquals(bees, rooms.getItem(1));
    }

    @Test
    public void draggingTheWheelUpMovesToLaterItemsAndStopsAtTheLast() {
        WheelView wheel = new WheelView(ctx);
        wheel.setViewAdapter(new ArrayWheelAdapter<>(ctx, new String[] {"A", "B", "C", "D"}));
        wheel.setVisibleItems(5);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        wheel.measure(unspecified, unspecified);
        wheel.layout(0, 0, wheel.getMeasuredWidth(), wheel.getMeasuredHeight());
        int item = wheel.getHeight() / 5, middle = wheel.getHeight() / 2;
        drag(wheel, middle, middle - 2 * item);
        assertEquals(2, wheel.getCurrentItem());
        drag(wheel, middle, middle - 5 * item);
        assertEquals(3, wheel.getCurrentItem());
    }

    /** A slow drag from y0 to y1 that stops before it is let go, so no fling follows. */
    static void drag(View v, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y1, 0));
    }
}
