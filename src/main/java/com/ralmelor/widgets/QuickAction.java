/*
 * Builds a popup from the added ActionItems each time show is called. Untitled items become
 * one-pixel grey separators, and the others become clickable rows with an optional icon and a
 * title, stacked in a scroll view inside a focusable PopupWindow. The window is kept in a field so
 * that dismiss and every row's click handler can close it. Items added after show appear only on
 * the next show.
 */
package com.ralmelor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup list of ActionItems shown under its anchor (above when there is no room), or over the
 * anchor with setCustomAnchor(true). A tapped item closes the popup and runs its listener.
 */
public class QuickAction {

    /**
     * Only this animStyle value sets an animation; any other value leaves the window's default.
     */
    private static final int ANIM_AUTO = 5;

    /**
     * Public, so a caller may change which view the next show anchors to.
     */
    public View anchor;

    private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
    private PopupWindow window;
    private int animStyle;
    private boolean customAnchor;

    public QuickAction(View anchor) {
        this.anchor = anchor;
    }

    public void addActionItem(ActionItem item) {
        actionItems.add(item);
    }

    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    public void setCustomAnchor(boolean customAnchor) {
        this.customAnchor = customAnchor;
    }

    public void show() {
        Context context = anchor.getContext();
        // 8dp converted to pixels, for example 16px at a density of 2. It is used for row padding,
        // the icon gap and the window elevation.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (final ActionItem item : actionItems) {
            if (item.title == null) {
                View separator = new View(context);
                separator.setBackgroundColor(Color.LTGRAY);
                list.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                continue;
            }
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, 2 * pad, pad);
            // The platform selector gives a tapped row pressed feedback.
            row.setBackgroundResource(android.R.drawable.list_selector_background);
            if (item.icon != null) {
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(item.icon);
                icon.setPadding(0, 0, pad, 0);
                row.addView(icon);
            }
            TextView title = new TextView(context);
            title.setText(item.title);
            title.setTextColor(Color.BLACK);
            title.setTextSize(16);
            title.setTypeface(item.selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            row.addView(title);
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The popup closes before the item's listener runs. An item with a null
                    // listener just closes it.
                    dismiss();
                    if (item.listener != null) {
                        item.listener.onClick(v);
                    }
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The scroll view lets a long list fit on screen.
        ScrollView content = new ScrollView(context);
        content.addView(list);

        // Focusable is true so the popup takes touches and back presses. With outside touches
        // enabled, tapping elsewhere closes it.
        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
        window.setElevation(pad);
        if (animStyle == ANIM_AUTO) {
            window.setAnimationStyle(android.R.style.Animation_Dialog);
        }
        if (customAnchor) {
            // Puts the popup's top-left corner on the anchor's top-left corner in window
            // coordinates, so the popup covers the anchor.
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
        } else {
            // The popup drops below the anchor, and the platform moves it above when there is no
            // room below.
            window.showAsDropDown(anchor);
        }
    }

    public void dismiss() {
        // Does nothing if show was never called or the window is already closed.
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }

}
