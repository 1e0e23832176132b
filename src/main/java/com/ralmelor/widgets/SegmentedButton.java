/*
 * Builds a horizontal row of toggle buttons that acts as a single choice. pushedIndex holds the
 * chosen index, and setPushedButtonIndex rewrites every child's checked state from it. addButtons
 * creates the buttons and binds each one to the index it had when it was added. A click first
 * updates the row and then tells the optional listener.
 */
package com.ralmelor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

/**
 * Row of toggle buttons of which exactly one is pushed; a click pushes the button and reports its
 * index.
 */
public class SegmentedButton extends LinearLayout {

    public interface OnClickListenerSegmentedButton {
        void onClick(int index);
    }

    /**
     * Index of the pushed button. clearButtons does not reset it, so buttons added later come up
     * pushed at the same position.
     */
    private int pushedIndex = 0;
    private OnClickListenerSegmentedButton onClickListener;

    public SegmentedButton(Context context) {
        this(context, null);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void clearButtons() {
        removeAllViews();
    }

    public void addButtons(String... labels) {
        for (String label : labels) {
            // The child count before adding is this button's index, so a second call continues the
            // numbering: two labels and then one more give indices 0, 1 and 2.
            final int index = getChildCount();
            ToggleButton button = new ToggleButton(getContext());
            button.setTextOn(label);
            button.setTextOff(label);
            button.setChecked(index == pushedIndex);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setPushedButtonIndex(index);
                    if (onClickListener != null) {
                        onClickListener.onClick(index);
                    }
                }
            });
            // A width of 0 with weight 1 shares the row equally among the buttons.
            addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setButtonTextAtIndex(int index, String text) {
        ToggleButton button = (ToggleButton) getChildAt(index);
        if (button != null) {
            button.setTextOn(text);
            button.setTextOff(text);
            button.setText(text);
        }
    }

    public void setPushedButtonIndex(int index) {
        pushedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            ((ToggleButton) getChildAt(i)).setChecked(i == index);
        }
    }

    public int getSelectedButtonIndex() {
        return pushedIndex;
    }

    public void setOnClickListener(OnClickListenerSegmentedButton listener) {
        onClickListener = listener;
    }

}
