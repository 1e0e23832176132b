package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void dropOffLabelsHoldTheFiveItemsTheScreensIndex() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(5, context.getResources().getStringArray(R.array.LabelsDropOff).length);
    }
}
