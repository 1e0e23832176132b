/*
 * Shows a grid of swatches from ColorPickerAdapter and reports the choice to a ColorPickerListener
 * as a grid position plus the picker type, then closes. A separate default button reports
 * TypeButtonColor.MULTICOLOR's colorIndex instead. That button is labeled Default for background
 * colors and Multicolor for button colors.
 */
package com.ralmelor.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.ui.enums.ColorPickerType;
import com.ralmelor.bc.ui.settings.TypeButtonColor;
import com.ralmelor.bc.utils.BCUtils;

public class ColorPickerDialog extends Dialog {

    public ColorPickerType type;

    public ColorPickerListener listener;

    public ColorPickerDialog(Context context, ColorPickerType t, final ColorPickerListener l) {
        super(context);

        listener = l;
        type = t;

        // type must be assigned before this call because getTitle switches on it.
        setTitle(getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_picker);
        GridView gridview = (GridView) findViewById(R.id.gridViewColors);
        gridview.setAdapter(new ColorPickerAdapter(getContext(), type));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The clicked position itself is reported as the color: in button mode it indexes
                // BACKGROUND_BUTTON_ID, in background mode it is the index given to
                // getColorNavBar.
                listener.onReturnColor(position, type);

                dismiss();

            }
        });

        ImageButton imgbuttonDefaultColor = (ImageButton) findViewById(R.id.defaultColorButton);
        imgbuttonDefaultColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                listener.onReturnColor(TypeButtonColor.MULTICOLOR.colorIndex, type);

                dismiss();
            }
        });

        TextView tv = (TextView) findViewById(R.id.buttonColorLabelDefault);
        tv.setText(type == ColorPickerType.BACKGROUND_COLOR ? R.string.Default : R.string.Multicolor);

    }

    /**
     * Starts from an empty string, which stays the title if type matches neither case.
     */
    private String getTitle() {
        String title = "";

        switch (type) {
        case BACKGROUND_COLOR:
            title = BCUtils.getLabel(R.string.BackgroundColor);
            break;
        case BUTTON_COLOR:
            title = BCUtils.getLabel(R.string.ButtonColor);
            break;
        }

        return title;
    }

}
