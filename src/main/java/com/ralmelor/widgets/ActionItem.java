/*
 * Data holder whose package-private fields QuickAction reads when it builds its rows.
 */
package com.ralmelor.widgets;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Entry of a QuickAction: title, optional icon and click listener. An item without a title is a
 * separator.
 */
public class ActionItem {

    /**
     * QuickAction shows a selected item's title in bold.
     */
    public boolean selected;

    String title;
    Drawable icon;
    View.OnClickListener listener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

}
