/*
 * Shadow classes that leave tab hosts and tab specs to the framework's own code, so tab screens
 * build real indicators in tests.
 */
package com.ralmelor.bc;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's default TabHost and TabSpec shadows, which keep tabs in a list of their
 * own and never add their indicators to the TabWidget: with no method of their own, the
 * framework's classes run as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /**
     * Has no body either, so every TabSpec call runs the framework's code rather than a
     * substitute.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
